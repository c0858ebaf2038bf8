package org.obberen.cc.util;

/**
 * A priority queue whose values can also be reached by a key. A handler stands for one value in
 * the queue; after the value changes its order, update() puts it back in place.
 */
public interface KeyedQueue<K, V> {
	int size();
	/**
	 * Adds the value and gives its handler.
	 */
	Handler<K, V> addRef(V value);
	/**
	 * The handler of the first value, or null when empty.
	 */
	Handler<K, V> peekRef();
	/**
	 * The handler of the value with this key, or null.
	 */
	Handler<K, V> elementRef(K key);

	interface Handler<K, V> {
		V getValue();
		void update();
		void remove();
	}
}
