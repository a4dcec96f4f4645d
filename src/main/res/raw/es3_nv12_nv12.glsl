#version 300 es
precision mediump float;
in vec2 vTexCoord;
out vec4 fragColor;
uniform sampler2D uTexture;

// copies the plane that is bound, Y or UV

void main() {
    fragColor = texture(uTexture, vTexCoord);
}
