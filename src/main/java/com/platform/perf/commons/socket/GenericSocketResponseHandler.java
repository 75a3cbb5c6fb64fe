/*
 * Returns a response's result cast unchecked to T, so a wrong T fails only where the caller uses
 * the value.
 */
package com.platform.perf.commons.socket;

public class GenericSocketResponseHandler<T> implements SocketResponseHandler<T> {

    @Override
    @SuppressWarnings("unchecked")
    public T handle(SocketResponse response) {
        return (T)response.getResult();
    }

}
