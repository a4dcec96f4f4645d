#version 300 es
precision mediump float;
in vec2 vTexCoord;
out vec4 fragColor;
uniform sampler2D uTextureY;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;
// uPlane 0 writes the Y plane, 1 the interleaved UV plane
uniform int uPlane;

void main() {
    if (uPlane == 0) {
        fragColor = vec4(vec3(texture(uTextureY, vTexCoord).r), 1.0);
    } else {
        fragColor = vec4(texture(uTextureU, vTexCoord).r, texture(uTextureV, vTexCoord).r, 0.0, 1.0);
    }
}
