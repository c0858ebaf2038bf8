/*
 * Keeps values in an array-backed binary min-heap, with the smallest value at index 0, while a
 * TreeMap finds each value's Ref by its key. Each Ref records its own heap index, and swap keeps
 * it current, so a handler can update or remove its value without a search. An index of -1 marks a
 * removed Ref, which makes a second remove or update do nothing.
 */
package org.obberen.cc.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.obberen.cc.lang.Function1;

/**
 * A KeyedQueue on a binary heap in the values' natural order; keys are found through a map in
 * the given key order. Not thread-safe.
 */
public class KeyedHeapQueue<K, V extends Comparable<? super V>> implements KeyedQueue<K, V> {
	protected final Function1<? super V, ? extends K> keyOf;
	protected final List<Ref> heap = new ArrayList<Ref>();
	protected final Map<K, Ref> byKey;

	public KeyedHeapQueue(Function1<? super V, ? extends K> keyOf, Comparator<? super K> keys) {
		this.keyOf = keyOf;
		this.byKey = new TreeMap<K, Ref>(keys);
	}

	public int size() { return heap.size(); }

	public Handler<K, V> addRef(V value) {
		Ref ref = new Ref(value, keyOf.eval(value));
		// A duplicate key is rejected before the map or heap changes, so the queue stays as it
		// was.
		if (byKey.containsKey(ref.key))
			throw new IllegalArgumentException("Key already queued: " + ref.key);
		byKey.put(ref.key, ref);
		ref.index = heap.size();
		heap.add(ref);
		up(ref.index);
		return ref;
	}

	public Handler<K, V> peekRef() {
		return heap.isEmpty() ? null : heap.get(0);
	}

	public Handler<K, V> elementRef(K key) {
		return byKey.get(key);
	}

	protected class Ref implements Handler<K, V> {
		protected final V value;
		protected final K key;
		protected int index;
		protected Ref(V value, K key) {
			this.value = value;
			this.key = key;
		}
		public V getValue() { return value; }
		public void update() {
			// up returns where the entry stopped, so down starts from there; after a change in
			// either direction, only one of the two moves it.
			if (index >= 0) down(up(index));
		}
		public void remove() {
			if (index < 0) return;
			byKey.remove(key);
			int i = index;
			// Fills the hole with the last entry: removing index 1 of 5 moves the entry at index 4
			// to index 1, then sifts it up or down.
			Ref last = heap.remove(heap.size() - 1);
			index = -1;
			if (last != this) {
				heap.set(i, last);
				last.index = i;
				down(up(i));
			}
		}
	}

	protected boolean less(int i, int j) {
		return heap.get(i).value.compareTo(heap.get(j).value) < 0;
	}
	protected void swap(int i, int j) {
		Ref a = heap.get(i), b = heap.get(j);
		heap.set(i, b);
		heap.set(j, a);
		a.index = j;
		b.index = i;
	}
	protected int up(int i) {
		while (i > 0 && less(i, (i - 1) / 2)) {
			swap(i, (i - 1) / 2);
			i = (i - 1) / 2;
		}
		return i;
	}
	protected void down(int i) {
		while (true) {
			int l = 2 * i + 1, m = i;
			if (l < heap.size() && less(l, m)) m = l;
			if (l + 1 < heap.size() && less(l + 1, m)) m = l + 1;
			if (m == i) return;
			swap(i, m);
			i = m;
		}
	}
}
