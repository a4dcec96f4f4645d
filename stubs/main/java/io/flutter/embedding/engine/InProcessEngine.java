package io.flutter.embedding.engine;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Stand-in for the Flutter engine (not available here), as far as plugins meet it. It has two
 * messenger ends in this process: the platform's, which plugins get in their binding, and the Dart
 * side's, which a host uses to call them. A message sent on one end goes, encoded, to the handler
 * the other end has for that channel, and its reply comes back the same way; a channel with no
 * handler answers with an empty reply. It also keeps the platform view factories that plugins
 * register and makes their views.
 */
public final class InProcessEngine {
    private final Context context;
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    public final BinaryMessenger platform = new End();
    public final BinaryMessenger dart = new End();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public InProcessEngine(Context context) {
        this.context = context;
        binding = new FlutterPlugin.FlutterPluginBinding(context, platform, (viewType, factory) -> {
            if (viewFactories.containsKey(viewType)) {
                return false;
            }
            viewFactories.put(viewType, factory);
            return true;
        });
    }

    public void attach(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
    }

    public void detach(FlutterPlugin plugin) {
        plugin.onDetachedFromEngine(binding);
    }

    /** Makes a view of a registered type, its creation arguments passed through the factory's codec. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("No factory for view type " + viewType);
        }
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        return factory.create(context, viewId, codec == null ? args : codec.decodeMessage(codec.encodeMessage(args)));
    }

    private final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // Delivery and reply happen synchronously on the caller's thread, unlike Flutter,
            // where the message crosses threads and the reply arrives later.
            BinaryMessageHandler handler = ((End) (this == platform ? dart : platform)).handlers.get(channel);
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            handler.onMessage(message, reply -> {
                if (callback != null) {
                    callback.reply(reply);
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
