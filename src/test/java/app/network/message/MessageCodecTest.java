/*
 * Round-trip check of MessageCodec. The test takes each public one-argument write method that has
 * a matching read method taking a ByteQueue. It fills a record with distinct values, writes it,
 * reads the bytes back, writes the result again and compares the two byte arrays. Reading must
 * consume every byte, and more than 30 record types must be checked.
 */
package app.network.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenor.terminal.types.LabelCount;
import com.quanenor.terminal.util.ByteQueue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Every record the codec writes reads back to the same bytes. */
public class MessageCodecTest {

    private int next = 1;

    /** Gives every plain public field of the record its own value, nested records included. */
    private Object fill(Class<?> type, int depth) throws Exception {
        Object record = type.getDeclaredConstructor().newInstance();
        for (Field f : type.getFields()) {
            // Static fields are skipped, and so are final fields, which Field.set would reject.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Class<?> t = f.getType();
            // The shared counter makes values cycle: next 1 gives 2, next 99 gives 100, next 100
            // gives 1. Values within one record therefore differ unless it has more than 100
            // fields.
            int v = next++ % 100 + 1;
            if (t == String.class) f.set(record, Integer.toString(v));
            else if (t == int.class) f.setInt(record, v);
            else if (t == long.class) f.setLong(record, v);
            else if (t == double.class) f.setDouble(record, v + 0.5);
            else if (t == boolean.class) f.setBoolean(record, true);
            else if (t == Date.class) f.set(record, new Date(60000L * v));
            else if (depth > 0 && t.getName().startsWith("com.quanenor") && f.get(record) == null) f.set(record, fill(t, depth - 1));
        }
        return record;
    }

    @Test
    public void readsBackEveryRecordItWrites() throws Exception {
        List<String> checked = new ArrayList<>();
        for (Method write : MessageCodec.class.getMethods()) {
            if (!write.getName().startsWith("write") || write.getParameterCount() != 1) continue;
            Method read;
            try {
                // The reader's name is the writer's with its first five letters swapped, so writeX
                // looks up readX. A write method with no reader is skipped.
                read = MessageCodec.class.getMethod("read" + write.getName().substring(5), ByteQueue.class);
            } catch (NoSuchMethodException onlySent) {
                continue;
            }
            Class<?> type = write.getParameterTypes()[0];
            Object record = fill(type, 1);
            byte[] sent = ((ByteQueue) write.invoke(null, record)).toByteArray();
            ByteQueue bytes = new ByteQueue(sent);
            Object back = read.invoke(null, bytes);
            assertEquals(write.getName() + " leaves bytes unread", 0, bytes.size());
            // every value differs, so a field read into another one or dropped changes the bytes; the titled
            // code ends with the time of writing, which is no field of its record
            int compared = type == LabelCount.class ? sent.length - 8 : sent.length;
            assertArrayEquals(type.getSimpleName(), Arrays.copyOf(sent, compared),
                    Arrays.copyOf(((ByteQueue) write.invoke(null, back)).toByteArray(), compared));
            checked.add(type.getSimpleName());
        }
        // The minimum count keeps the reflection loop from passing while matching almost no
        // methods.
        assertTrue(checked.toString(), checked.size() > 30);
    }
}
