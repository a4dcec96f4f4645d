precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;

// copies the plane that is bound, Y or UV

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord);
}
