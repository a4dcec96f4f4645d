#version 300 es
precision mediump float;
in vec2 vTexCoord;
out vec4 fragColor;
uniform sampler2D uTextureY;
// each chroma row holds a U half-row followed by a V half-row
uniform sampler2D uTextureUV;

const mat3 yuvToRgb = mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0);

void main() {
    vec2 c = vec2(vTexCoord.x * 0.5, vTexCoord.y);
    vec3 yuv = vec3(texture(uTextureY, vTexCoord).r - 0.0625, texture(uTextureUV, c).r - 0.5, texture(uTextureUV, c + vec2(0.5, 0.0)).r - 0.5);
    fragColor = vec4(yuvToRgb * yuv, 1.0);
}
