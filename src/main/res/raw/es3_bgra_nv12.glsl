#version 300 es
precision mediump float;
in vec2 vTexCoord;
out vec4 fragColor;
uniform sampler2D uTexture;

// uPlane 0 writes the Y plane, 1 the interleaved UV plane (BT.601, video range)
uniform int uPlane;

vec4 toNv12(vec3 rgb) {
    if (uPlane == 0) {
        float y = dot(rgb, vec3(0.257, 0.504, 0.098)) + 0.0625;
        return vec4(y, y, y, 1.0);
    }
    float u = dot(rgb, vec3(-0.148, -0.291, 0.439)) + 0.5;
    float v = dot(rgb, vec3(0.439, -0.368, -0.071)) + 0.5;
    return vec4(u, v, 0.0, 1.0);
}

void main() {
    fragColor = toNv12(texture(uTexture, vTexCoord).rgb);
}
