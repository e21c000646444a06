// Stand-in for the host (Mojang DataFixerUpper): the outcome of a decode, a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Either a decoded value ({@link Success}) or a lazily built error message ({@link Error}), so a
 * codec reports a bad input without throwing.
 */
public sealed interface DataResult<A> permits DataResult.Success, DataResult.Error {

    /**
     * DFU's results also carry a lifecycle, and its errors may hold a partial value; this stub has
     * neither.
     */
    static <A> DataResult<A> success(A value) {
        return new Success<>(value);
    }

    static <A> DataResult<A> error(Supplier<String> message) {
        return new Error<>(message);
    }

    /** The value, or empty when this is an error. */
    Optional<A> result();

    /** The error, or empty when this is a success. */
    Optional<Error<A>> error();

    <B> DataResult<B> map(Function<? super A, ? extends B> function);

    <B> DataResult<B> flatMap(Function<? super A, ? extends DataResult<B>> function);

    /** Rewrites the message of an error (e.g. to prefix the field it came from); a success is kept. */
    DataResult<A> mapError(UnaryOperator<String> function);

    record Success<A>(A value) implements DataResult<A> {

        @Override
        public Optional<A> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<A>> error() {
            return Optional.empty();
        }

        @Override
        public <B> DataResult<B> map(Function<? super A, ? extends B> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <B> DataResult<B> flatMap(Function<? super A, ? extends DataResult<B>> function) {
            return function.apply(value);
        }

        @Override
        public DataResult<A> mapError(UnaryOperator<String> function) {
            return this;
        }
    }

    record Error<A>(Supplier<String> messageSupplier) implements DataResult<A> {

        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<A> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<A>> error() {
            return Optional.of(this);
        }

        @Override
        public <B> DataResult<B> map(Function<? super A, ? extends B> function) {
            return new Error<>(messageSupplier);
        }

        @Override
        public <B> DataResult<B> flatMap(Function<? super A, ? extends DataResult<B>> function) {
            return new Error<>(messageSupplier);
        }

        @Override
        public DataResult<A> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(messageSupplier.get()));
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]";
        }
    }
}
