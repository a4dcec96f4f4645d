precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTextureY;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;
// uPlane 0 writes the Y plane, 1 the interleaved UV plane
uniform int uPlane;

void main() {
    if (uPlane == 0) {
        gl_FragColor = vec4(vec3(texture2D(uTextureY, vTexCoord).r), 1.0);
    } else {
        gl_FragColor = vec4(texture2D(uTextureU, vTexCoord).r, texture2D(uTextureV, vTexCoord).r, 0.0, 1.0);
    }
}
