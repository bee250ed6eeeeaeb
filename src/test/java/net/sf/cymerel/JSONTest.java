package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {
    @Test
    void encodesEscapesNestingAndBeans() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("text", "q\"b\\s/n\nt\tc\u0001u\u2028é");
        map.put("list", Arrays.asList(1, 2.5, true, null, new int[] { 3 }));
        map.put("date", new Date(0));
        map.put("bean", new Synchronizer.SyncAction(Synchronizer.Action.MERGE, "/a", 7L));
        String json = JSON.encode(map);
        assertEquals("{\"text\":\"q\\\"b\\\\s\\/n\\nt\\tc\\u0001u\\u2028é\", \"list\":[1, 2.5, true, null, [3]], \"date\":\""
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)) + "\", \"bean\":{",
                json.substring(0, json.indexOf("\"bean\":{") + 8));
        Map<?, ?> decoded = (Map<?, ?>) JSON.decode(json);
        assertEquals(Map.of("action", "MERGE", "path", "/a", "size", 7), decoded.get("bean"));
        assertEquals(map.get("text"), decoded.get("text"));
    }

    @Test
    void decodesNumbersAsTheSmallestFittingType() {
        assertEquals(List.of(1, -2, 3000000000L, 1.5F, 0.1, 100000F, "\u00e9"), JSON.decode("[1, -2, 3000000000, 1.5, 0.1, 1e5, \"\\u00e9\"]"));
        assertEquals(Map.of("a", List.of(Map.of("b", false)), "c", Map.of()), JSON.decode(" { \"a\" : [ {\"b\":false} ], \"c\":{} } "));
    }

    @Test
    void rejectsMalformedInput() {
        for (String json : new String[] { "{\"a\" 1}", "[1, 2", "[\"abc", "[1,]", "\"\\x\"", "tru", "{1:2}" })
            assertThrows(RuntimeException.class, () -> JSON.decode(json), json);
    }
}
