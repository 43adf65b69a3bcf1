/*
 * Refuses clients that lack this mod during the configuration phase. The payload hook registers an
 * optional, empty channel. A client with the mod installed registers the same channel, so having
 * it marks the client as modded. The configuration task, registered for each connection, checks
 * for the channel. It finishes the task and lets the client in when the channel is present, and
 * disconnects with install instructions when it is not. Marking the channel optional lets unmodded
 * clients reach this check instead of failing the handshake earlier.
 */
package zalrevex.companion;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 进服检查：在配置阶段看客户端有没有注册伙伴模组的通道，没有就断开并告诉玩家该装什么。
 */
public final class JoinCheck {

  /**
   * Server and client must register the same version string for the channel to match.
   */
  static final String CHANNEL_VERSION = "1";

  private JoinCheck() {}

  // ---- 握手：客户端装了伙伴模组就会有这个通道 ----

  static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
    // 空负载：只用来确认通道存在，收到了什么都不做。
    event.registrar(CHANNEL_VERSION).optional().configurationToClient(Hello.TYPE, Hello.CODEC, (p, c) -> {});
  }

  static void onRegisterTasks(RegisterConfigurationTasksEvent event) {
    // One task per connecting client, bound to that client's configuration listener.
    event.register(new Task(event.getListener()));
  }

  /** 断开时给玩家看的说明：该装哪个文件。 */
  static Component message() {
    // The jar name shown to the player is built from the version string loaded at startup.
    String jar = "zalrevex-companion-neoforge-1.21.1-" + CompanionMod.version + ".jar";
    return Component.literal("这个服务器开着 ZalreVex 的 AI 伙伴，进服前要先在客户端装伙伴模组：\n\n")
        .append(Component.literal("ZalreVex Companion " + CompanionMod.version + "（NeoForge 1.21.1）\n").withStyle(ChatFormatting.AQUA))
        .append(Component.literal(jar + "\n\n").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("客户端只要装这一个（PlayerEngine 和 Architectury API 只装在服务器上）。\n"
            + "文件可以向开服的人要。装好后重启游戏，再进服。"));
  }

  // ---- 负载：没有内容，只标记通道 ----

  /** 空负载，用 {@code StreamCodec.unit} 编解码。 */
  public record Hello() implements CustomPacketPayload {
    public static final Type<Hello> TYPE = new Type<>(Compat.rl(CompanionMod.MODID, "hello"));
    /**
     * The unit codec writes no bytes and always decodes to this single instance.
     */
    public static final StreamCodec<ByteBuf, Hello> CODEC = StreamCodec.unit(new Hello());

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  /** 配置阶段的检查任务：客户端有这个通道就放行，没有就断开。 */
  public record Task(ServerConfigurationPacketListener listener) implements ICustomConfigurationTask {

    /**
     * finishCurrentTask must be given this same type, or the configuration phase does not move on.
     */
    public static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("zalrevex_companion:join_check");

    @Override
    public void run(Consumer<CustomPacketPayload> sender) {
      if (listener.hasChannel(Hello.TYPE)) {
        listener.finishCurrentTask(TYPE);
      } else {
        CompanionMod.LOG.info("拒绝没装伙伴模组的客户端进服：{}（{}）",
            listener.getConnection().getRemoteAddress(), listener.getConnectionType());
        // Disconnecting here ends the connection with the install instructions instead of
        // completing the task.
        listener.disconnect(message());
      }
    }

    @Override
    public ConfigurationTask.Type type() {
      return TYPE;
    }
  }
}
