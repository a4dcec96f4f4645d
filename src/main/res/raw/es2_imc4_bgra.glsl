precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTextureY;
// each chroma row holds a U half-row followed by a V half-row
uniform sampler2D uTextureUV;

const mat3 yuvToRgb = mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0);

void main() {
    vec2 c = vec2(vTexCoord.x * 0.5, vTexCoord.y);
    vec3 yuv = vec3(texture2D(uTextureY, vTexCoord).r - 0.0625, texture2D(uTextureUV, c).r - 0.5, texture2D(uTextureUV, c + vec2(0.5, 0.0)).r - 0.5);
    gl_FragColor = vec4(yuvToRgb * yuv, 1.0);
}
