/*
 * Gathers the loader- and game-version-specific calls in one place: building and parsing resource
 * locations, looking up mod versions, the game directory, marking forced-chunk data dirty and
 * fetching the companion entity type.
 */
package zalrevex.companion;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 跟加载器和游戏版本相关的调用集中放在这里，换平台时先看这一处。
 */
final class Compat {

    /** 当前加载器的名字。 */
    static final String LOADER = "neoforge";

    private Compat() {}

    /** 由命名空间和路径组成 {@code ResourceLocation}。 */
    static ResourceLocation rl(String namespace, String path) {
        // fromNamespaceAndPath rejects invalid characters with an exception, so it suits ids built
        // from known constants.
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    static ResourceLocation tryParse(String id) {
        // Returns null instead of throwing for a malformed id, so callers must null-check the
        // result.
        return ResourceLocation.tryParse(id);
    }

    /** 查某个模组的版本；没装时返回 "?"。 */
    static String modVersion(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /** 游戏目录。 */
    static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    /** 把强制加载区块的存档数据标记为需要保存。 */
    static void markForcedChunksDirty(ServerLevel level) {
        // get does not create the data, so when no forced-chunk data has been loaded under
        // "chunks" there is nothing to mark.
        ForcedChunksSavedData data = level.getDataStorage()
                .get(ForcedChunksSavedData.factory(), "chunks");
        if (data != null) {
            data.setDirty();
        }
    }

    /** 伙伴的实体类型。 */
    static EntityType<CompanionEntity> companionType() {
        return CompanionMod.COMPANION.get();
    }

}
