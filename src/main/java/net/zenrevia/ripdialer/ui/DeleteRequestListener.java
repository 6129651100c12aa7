/*
 * Callback asking that the given entity be deleted.
 */
package net.zenrevia.ripdialer.ui;

public interface DeleteRequestListener<T> {
    void onDeleteRequest(T entity);
}
