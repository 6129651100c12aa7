/*
 * Callback asking to mark or unmark an entity as default, according to check.
 */
package net.zenrevia.ripdialer.ui;

public interface DefaultRequestListener<T> {
    void onDefaultRequest(T entity, boolean check);
}
