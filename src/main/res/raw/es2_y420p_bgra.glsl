precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTextureY;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;

const mat3 yuvToRgb = mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0);

void main() {
    vec3 yuv = vec3(texture2D(uTextureY, vTexCoord).r - 0.0625, texture2D(uTextureU, vTexCoord).r - 0.5, texture2D(uTextureV, vTexCoord).r - 0.5);
    gl_FragColor = vec4(yuvToRgb * yuv, 1.0);
}
