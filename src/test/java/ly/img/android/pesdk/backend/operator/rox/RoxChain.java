package ly.img.android.pesdk.backend.operator.rox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.operator.rox.models.Request;
import ly.img.android.pesdk.backend.operator.rox.models.Requested;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Test helper: the ends of a chain of operations around the ones under test, and a way to run on
 * the GL render thread.
 */
public final class RoxChain {
    /**
     * Holds only static helpers; never instantiated.
     */
    private RoxChain() {
    }

    /** Width and height of what the sink asks for and the source gives. */
    public static final int WIDTH = 200;
    public static final int HEIGHT = 100;

    /** Counts its renders and gives a texture of the requested size. */
    public static class Source extends RoxGlOperation {
        /**
         * Static, so the test reads them without the operator's instance. reset() clears them
         * between renders.
         */
        public static int renders;
        public static GlFrameBufferTexture texture;

        @Override
        protected GlTexture doOperation(Requested requested) {
            renders++;
            // A new texture each render, so assertSame tells a pass-through from a fresh draw.
            texture = new GlFrameBufferTexture(requested.getWidth(), requested.getHeight());
            return texture;
        }

        @Override
        protected float getEstimatedMemoryConsumptionFactor() {
            return 1f;
        }
    }

    /** Asks its predecessors for the region 0, 0, WIDTH, HEIGHT and keeps the texture they give. */
    public static class Sink extends RoxGlOperation {
        public static int renders;
        public static GlTexture result;
        /**
         * True by default. Tests set it false to make the sink's request an export request.
         */
        public static boolean preview = true;

        @Override
        protected GlTexture doOperation(Requested requested) {
            renders++;
            Request request = Request.Companion.obtain();
            request.setIsPreviewMode(preview);
            request.setRegion(0f, 0f, WIDTH, HEIGHT);
            result = requestSourceAsTexture(request);
            // Recycled once the source has been asked; only the texture it returned is kept.
            request.recycle();
            // The sink produces no texture of its own; tests read result instead.
            return null;
        }

        @Override
        protected float getEstimatedMemoryConsumptionFactor() {
            return 1f;
        }
    }

    public static void reset() {
        Source.renders = 0;
        Source.texture = null;
        Sink.renders = 0;
        Sink.result = null;
        Sink.preview = true;
        // Uniforms are cleared too, so one render's values cannot answer for another's.
        UniformGles.reset();
    }

    /** Runs the block on the GL render thread and waits for it. */
    public static <T> T onGl(java.util.concurrent.Callable<T> block) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The block runs on the GL render thread; the latch lets the calling thread wait for it.
        ThreadUtils.getGlRender().queueEvent(() -> {
            try {
                result.set(block.call());
            } catch (Exception e) {
                error.set(e);
            } finally {
                done.countDown();
            }
        });
        // Fails after 20 s instead of blocking the test forever.
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("GL thread timed out");
        // An exception from the block is rethrown here, on the test's thread.
        if (error.get() != null) throw error.get();
        return result.get();
    }
}
