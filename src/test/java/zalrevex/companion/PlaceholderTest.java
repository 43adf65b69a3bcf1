/*
 * Checks a client without PlayerEngine: building the host with flags false and true registers two
 * renderers, one of them a no-op for the bobber entity type, and a later start and stop never
 * writes the companion config file.
 */
package zalrevex.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CompanionHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 没装 PlayerEngine 的客户端：只注册占位实体类型和渲染器，不开服务端钩子。 */
class PlaceholderTest {
    @Test
    void withoutPlayerEngineOnlyThePlaceholderIsRegistered(@TempDir Path dir) throws Exception {
        List<String> printed = ControlClient.printed();
        CompanionHost host = new CompanionHost(dir, false, true, printed::add);
        // The bobber type is checked before start, so its registration happens in the constructor.
        assertTrue(BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("playerengine:custom_fishing_bobber")).isPresent());
        assertEquals(List.of("[渲染器] EntityType[zalrevex_companion:companion] -> CompanionRenderer",
                "[渲染器] EntityType[playerengine:custom_fishing_bobber] -> NoopRenderer"), printed);
        host.start();
        host.stop();
        // A missing config file after start and stop is how the test tells that no server-side
        // setup ran.
        assertFalse(Files.exists(dir.resolve("config/zalrevex/companion.properties")));
    }
}
