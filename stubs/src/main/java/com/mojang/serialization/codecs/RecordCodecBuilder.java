// Stand-in for the host (Mojang DataFixerUpper): building a codec for a record from its field codecs.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function13;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * One field of a record {@code O} whose value has type {@code F}, as made by
 * {@link MapCodec#forGetter}; {@code create(i -> i.group(fields...).apply(i, Record::new))} joins
 * the fields into a codec that reads a JSON object. The getters only serve encoding, which the
 * stand-in doesn't do, so only the field's decoder is kept.
 */
public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> decoder;

    private RecordCodecBuilder(MapCodec<F> decoder) {
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec);
    }

    /** A codec reading a JSON object into {@code O}; any other input, or any bad field, is an error. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        MapCodec<O> decoder = record.decoder;
        return (ops, input) -> input instanceof JsonObject object
                ? decoder.decode(ops, object)
                : DataResult.error(() -> "Not a JSON object: " + input);
    }

    /** Decodes every field; all the fields' errors are reported together, joined by "; ". */
    private static <O> DataResult<Object[]> decodeAll(JsonOps ops, JsonObject input,
                                                      List<RecordCodecBuilder<O, ?>> fields) {
        Object[] values = new Object[fields.size()];
        List<String> errors = new ArrayList<>();
        for (int index = 0; index < values.length; index++) {
            DataResult<?> field = fields.get(index).decoder.decode(ops, input);
            if (field.error().isPresent()) {
                errors.add(field.error().get().message());
            } else {
                values[index] = field.result().orElse(null);
            }
        }
        if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
        return DataResult.success(values);
    }

    /** What the {@code create} lambda receives: groups the fields. */
    public static final class Instance<O> {

        private Instance() {
        }

        /**
         * Only the thirteen-field group exists here; DFU offers group for one to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13>
                P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9,
                RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13) {
            return new P13<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13));
        }
    }

    /** Thirteen grouped fields, waiting for the function that builds the record from their values. */
    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {

        private final List<RecordCodecBuilder<O, ?>> fields;

        private P13(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(
                Instance<O> instance,
                Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return new RecordCodecBuilder<>((ops, input) -> decodeAll(ops, input, fields).map(v -> function.apply(
                    (T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6],
                    (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12])));
        }
    }
}
