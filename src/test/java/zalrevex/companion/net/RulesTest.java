package zalrevex.companion.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 配置解析、禁挖区域和指令参数的规矩。 */
class RulesTest {
    static CompanionConfig parse(String text) throws Exception {
        return CompanionConfig.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void configPortProblemsKeepThePortShut() throws Exception {
        assertNull(parse("enabled=true\nport=24480\ntoken=0123456789abcdef\n").portProblem);
        assertTrue(parse("enabled=true\nport=80\ntoken=0123456789abcdef\n").portProblem.startsWith("port"));
        assertTrue(parse("enabled=true\nport=x\ntoken=0123456789abcdef\n").portProblem.startsWith("port"));
        assertTrue(parse("enabled=true\ntoken=short\n").portProblem.startsWith("token"));
        assertTrue(parse("enabled=true\ntoken=0123456789 abcdef\n").portProblem.startsWith("token"));
        assertNull(parse("enabled=false\nport=80\n").portProblem);
        assertTrue(parse("\uFEFFenabled=true\ntoken=0123456789abcdef\n").enabled);
    }

    @Test
    void templateOpensThePortOnceEnabled(@TempDir Path dir) throws Exception {
        Path file = CompanionConfig.path(dir);
        CompanionConfig.writeTemplate(file);
        CompanionConfig c = parse(Files.readString(file).replace("enabled=false", "enabled=true"));
        assertTrue(c.enabled);
        assertNull(c.portProblem);
        assertEquals(List.of(), c.problems);
    }

    @Test
    void configEntriesThatDoNotApplyAreReported() throws Exception {
        CompanionConfig c = parse("max_companions=17\nattack_deny=Zombie, bad!id,x:y\ncolour=red\n"
                + "nodig.a=minecraft:overworld 0 0 0 1 1 1\nnodig.b=overworld 0 0 0 1 1 1\n"
                + "nodig.c=minecraft:overworld 0 0 0 1 1\nnodig.d=minecraft:overworld 0 0 0 1 1 40000000\n"
                + "nodig.e f=minecraft:overworld 0 0 0 1 1 1\n");
        assertEquals(CompanionConfig.DEFAULT_MAX_COMPANIONS, c.maxCompanions);
        assertEquals(Set.of("minecraft:zombie", "x:y"), c.attackDeny);
        assertEquals(1, c.zones.all().size());
        // max_companions、bad!id、colour、b、c、d，以及键里带空格被拆开的 e
        assertEquals(7, c.problems.size(), c.problems.toString());
        assertEquals(CompanionConfig.DEFAULT_ATTACK_DENY, List.copyOf(parse("").attackDeny));
        assertTrue(parse("attack_deny=\n").attackDeny.isEmpty());
    }

    @Test
    void zonesContainBothCornersAndMeasureToTheOuterFace() {
        Zones.Zone a = new Zones.Zone("a", "minecraft:overworld", 10, 0, 10, 0, 5, 0);
        Zones zones = new Zones(List.of(a, new Zones.Zone("n", "minecraft:the_nether", 0, 0, 0, 1, 1, 1)));
        assertTrue(a.contains("minecraft:overworld", 0, 0, 0));
        assertTrue(a.contains("minecraft:overworld", 10, 5, 10));
        assertFalse(a.contains("minecraft:overworld", 11, 5, 10));
        assertFalse(a.contains("minecraft:the_nether", 1, 1, 1));
        assertSame(a, zones.find("minecraft:overworld", 5, 5, 5));
        assertEquals(0, a.distanceSq(10.9, 5.9, 10.9));
        assertEquals(4, a.distanceSq(13, 3, 3));
        assertEquals(Double.MAX_VALUE, zones.distanceSq("minecraft:the_end", 0, 0, 0));
    }

    @Test
    void argumentRules() {
        assertEquals("Ann", Args.checkName("  Ann "));
        assertNull(Args.checkName(" "));
        assertNull(Args.checkName("a".repeat(33)));
        assertNull(Args.checkName("A\tB"));
        assertEquals("你好 啊", Args.checkText("§l你好 §c啊\u0007"));
        assertNull(Args.checkText("x".repeat(257)));
        assertEquals("minecraft:oak_log", Args.withNamespace(Args.normalizeId(" Oak_Log ")));
        assertEquals("mod:thing", Args.withNamespace("mod:thing"));
        assertEquals("oak_log", Args.engineItemName("minecraft:oak_log"));
        assertEquals("mod:thing", Args.engineItemName("mod:thing"));
        assertFalse(Args.ITEM.matcher("a:b:c").matches());
        assertFalse(Args.PLAYER.matcher("a".repeat(17)).matches());
        assertFalse(Args.DIM.matcher("overworld").matches());
    }
}
