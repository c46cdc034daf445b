/*
 * Keeps, for each key, a collection of values made by the allocator, in a LinkedHashMap that keeps
 * key insertion order. Reads run under the read lock and changes under the write lock of the lock
 * the subclass passes in. The syncProperty flag picks the factory used for copies, mapped maps and
 * maps read back from toSyncJson text. Merges and removals between two maps first copy the source,
 * then lock this map before the copy.
 */
package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torlelin.logging.AppLogger;

/**
 * Utility class representing a map from K to multiple Vs; the collection holding the Vs of a key is created by the given allocator.
 */
public abstract class MapWithCollection<K, V> {
	/**
	 * The logger is created only when getLog is first called.
	 */
	private static final LazyValue<AppLogger> lazyLog = new LazyValue<>(() -> { return AppLogger.getLogger(MapWithCollection.class); });
	/**
	 * Reserved JSON key holding syncProperty in toSyncJson output; fromJsonString skips any key
	 * with this text.
	 */
	private static final String SYNC_PROPERTY_NAME = "__SYNC_PROPERTY_NAME__";
	private final Map<K, Collection<V>>  map;
	private final CollectionAllocator<V> allocator;
	private final ReadWriteLock          lock;
	/**
	 * Selects newListBased when true and newSetBased when false whenever this map builds another
	 * map.
	 */
	private final boolean syncProperty;

	public static <K1, V1> MapWithCollection<K1, V1> newListBased(final CollectionAllocator<V1> allocator) {
		// The collection type comes only from the allocator; this factory picks the
		// ConcurrentCollectionMap subclass.
		return new ConcurrentCollectionMap<>(allocator);
	}

	public static <K1, V1> MapWithCollection<K1, V1> newSetBased(final CollectionAllocator<V1> allocator) {
		return new ReadWriteLockedMap<>(allocator);
	}

	protected MapWithCollection(
		final CollectionAllocator<V> allocator,
		ReadWriteLock lock,
		boolean syncProperty)
	{
		this.allocator = allocator;
		this.map = new LinkedHashMap<>();
		this.lock = lock;
		this.syncProperty = syncProperty;
	}

	public boolean add(final K key, final V value) {
		try {
			lock.writeLock().lock();
			// The collection is allocated on the first value for a key; the result is the
			// collection's own add result, so a set-like collection gives false for a duplicate.
			return map.computeIfAbsent(key, v -> allocator.allocateCollection()).add(value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean addAll(final K key, final Collection<? extends V> values) {
		try {
			lock.writeLock().lock();
			// An empty values collection still creates an empty entry for a new key, which is why
			// the query methods treat empty collections as absent.
			return map.computeIfAbsent(key, v -> allocator.allocateCollection()).addAll(values);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Adds all non-empty value collections of the given map to the collections of the same keys in this map.
	 *
	 * @param from merges from this map.
	 *
	 * @return {@code true} if every merged collection of this map was changed.
	 */
	public boolean putAll(MapWithCollection<? extends K, ? extends V> from) {
		// A null source changes nothing and reports false.
		if (from == null) return false;

		// The source is copied under its own read lock first; the copy's lock is held by no other
		// thread, so taking it under this map's write lock cannot wait on another merge.
		from = from.copy();
		lock.writeLock().lock();
		try {
			from.lock.readLock().lock();

			try {
				return mergeFrom(from);
			} finally {
				from.lock.readLock().unlock();
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private MapWithCollection<K, V> copy() {
		// The copy uses the same allocator and the same factory as this map.
		MapWithCollection<K, V> copy = syncProperty ? newListBased(allocator) : newSetBased(allocator);
		lock.readLock().lock();
		try {
			copy.mergeFrom(this);
		} finally {
			lock.readLock().unlock();
		}
		return copy;
	}

	private <K1 extends K, V1 extends V>
	boolean mergeFrom(MapWithCollection<K1, V1>  from)
	{
		// Stays true only while every non-empty source collection changes its target; e.g. target
		// a:[1] with a set allocator and source a:[1], b:[2] adds b but returns false.
		boolean disjoint = true;
		for (Map.Entry<K1, Collection<V1>> entry: from.map.entrySet()) {
			Collection<V1> values = entry.getValue();
			// Empty source collections are skipped and create no key here.
			if (values.isEmpty()) continue;

			K1 key = entry.getKey();

			disjoint &=
				map.computeIfAbsent(key, v -> allocator.allocateCollection()).addAll(values);
		}

		return disjoint;
	}

	public boolean remove(final K key, final V value) {
		try {
			lock.writeLock().lock();
			Collection<V> valuesCollection = map.get(key);
			if (valuesCollection == null) return false;
			boolean removed = valuesCollection.remove(value);
			// A key whose collection becomes empty is removed, so no empty entry is kept.
			if (removed && valuesCollection.isEmpty()) map.remove(key);
			return removed;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void forEachEntry(BiConsumer<K, Collection<V>> entryConsumer) {
		try {
			lock.readLock().lock();
			// Each collection is handed over as the unmodifiable view from getValuesOf, and the
			// consumer runs while the read lock is held.
			for (K key: map.keySet()) entryConsumer.accept(key, getValuesOf(key));
		} finally {
			lock.readLock().unlock();
		}
	}

	public void forEachValue(final K key, final Consumer<? super V> valueConsumer) {
		try {
			lock.readLock().lock();
			Collection<V> set = map.get(key);
			// The consumer iterates a copy of the collection taken under the read lock.
			if (set != null) for (V value: new ArrayList<>(set)) valueConsumer.accept(value);
		} finally {
			lock.readLock().unlock();
		}
	}

	public Stream<V> stream(K key) {
		Collection<V> values = null;

		try {
			lock.readLock().lock();
			values = map.get(key);
			return (values == null ? Collections.<V>emptySet() : values).stream();
		} finally {
			lock.readLock().unlock();
		}
	}

	public Collection<V> getValuesOf(final K key) {
		Collection<V> values = null;

		try {
			lock.readLock().lock();
			values = map.get(key);
			// A missing key gives an empty set; otherwise the caller gets a read-only view of the
			// stored collection, not a copy.
			return (values == null ?
									Collections.emptySet() :
									Collections.unmodifiableCollection(values));
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean containsKey(final K key) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			// A key holding an empty collection counts as absent.
			return (values != null && !values.isEmpty());
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean containsValue(final K key, final V value) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			return (values != null && values.contains(value));
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean isEmpty(K key) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			return (values == null || values.isEmpty());
		} finally {
			lock.readLock().unlock();
		}
	}

	public Collection<V> removeAll(K key) {
		try {
			lock.writeLock().lock();
			// Returns the removed collection, or null when the key had none.
			return map.remove(key);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean removeAllFrom(MapWithCollection<? extends K, ? extends  V> from) {
		if (from == null) return false;
		// Copied first for the same reason as in putAll.
		from = from.copy();

		lock.writeLock().lock();
		try {
			from.lock.readLock().lock();

			try {
				return removeMappings(from);
			} finally {
				from.lock.readLock().unlock();
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private <K1 extends K, V1 extends V>
	boolean removeMappings(MapWithCollection<K1, V1>  from) {
		// Turns false when any non-empty source entry has no key here or removes nothing from it;
		// e.g. source a:[1] against this a:[2] leaves a:[2] and returns false.
		boolean allReferencesValid = true;
		for (Map.Entry<K1, Collection<V1>> entry: from.map.entrySet()) {
			Collection<V1> values = entry.getValue();
			if (values.isEmpty()) continue;

			K1 key = entry.getKey();

			Collection<V> valuesHolder = map.get(key);
			boolean modified = (valuesHolder != null && valuesHolder.removeAll(values));
			if (!modified) allReferencesValid = false;

			// Keys whose collections were emptied by the removal are dropped.
			if (valuesHolder != null && valuesHolder.isEmpty()) map.remove(key);
		}

		return allReferencesValid;
	}

	public <K1, V1>
	MapWithCollection<K1, V1> mapTo(
		Function<K, ? extends K1> keyMapper,
		Function<V, ? extends V1> valueMapper,
		CollectionAllocator<V1> allocator)
	{
		// The result uses the given allocator but keeps this map's factory choice.
		final MapWithCollection<K1, V1> out =  syncProperty ? newListBased(allocator) : newSetBased(allocator);

		BiConsumer<K, ? super Collection<V>> entryConsumer = (key, values) -> {
			if (!values.isEmpty()) {
				try {
					// An OmitItException from keyMapper skips the whole key; one from valueMapper
					// skips only that value.
					K1 outKey = keyMapper.apply(key);
					for (V value: values) {
						try {
							out.add(outKey, valueMapper.apply(value));
						} catch (OmitItException e) {
							// no operation
						}
					}
				} catch (OmitItException e) {
					// no operation
				}
			}
		};

		// Values go into the new map, which has its own lock, while this map's read lock is held.
		lock.readLock().lock();

		try {
			map.forEach(entryConsumer);
		} finally {
			lock.readLock().unlock();
		}

		return out;
	}

	public Map<K, V[]> toArrayMap(IntFunction<V[]> arrayOfValueType) {
		Map<K, V[]> out = new LinkedHashMap<>();
		BiConsumer<K, Collection<V>> entryConsumer = (key, values) -> {
			if (!values.isEmpty()) {
				// Empty collections are left out; the generator sizes each array, e.g.
				// String[]::new.
				out.put(key, values.stream().toArray(arrayOfValueType));
			}
		};

		lock.readLock().lock();
		try {
			map.forEach(entryConsumer);
		} finally {
			lock.readLock().unlock();
		}

		return out;
	}

	public static MapWithCollection<String, Object>
	fromMap(
		Map<String, Object[]> map,
		boolean syncProperty,
		CollectionAllocator<Object> allocator)
	{
		MapWithCollection<String, Object> mapWithSet = 
			syncProperty ? newListBased(allocator) : newSetBased(allocator);

		for (Map.Entry<String, Object[]> entry: map.entrySet()) {
			// Each array item is added separately, so an empty array creates no key and duplicates
			// follow the allocator's collection.
			for (Object value: entry.getValue()) {
				mapWithSet.add(entry.getKey(), value);
			}
		}

		return mapWithSet;
	}

	public static MapWithCollection<String, Object>
	fromJson(
		JSONObject jsonObject,
		boolean syncProperty,
		CollectionAllocator<Object> allocator)
	{
		MapWithCollection<String, Object> mapWithSet = 
			syncProperty ? newListBased(allocator) : newSetBased(allocator);
		Iterator<String> iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();
			// Every value must be a JSONArray; any other value fails the cast.
			JSONArray values = (JSONArray)jsonObject.get(key);
			for (int idx = 0; idx < values.length(); idx++) {
				mapWithSet.add(key, values.get(idx));
			}
		}

		return mapWithSet;
	}

	/**
	 * Format: each key is a String mapped to a JSONArray with the corresponding values of the set-related key
	 *
	 * @return the corresponding JSON string
	 */
	@Override
	public String toString() {
		// The output lacks the sync key, so fromJson can read it back but fromJsonString cannot.
		return toJson(false);
	}
	
	private String toJson(boolean addSyncProperty) {
		JSONObject jsonObject = new JSONObject();
		BiConsumer<K, Collection<V>> entryConsumer = (key, values) ->  {
			if (!values.isEmpty()) {
				// Keys become their toString text and values a JSON array; empty collections are
				// omitted.
				jsonObject.put(key.toString(), (Object[])values.stream().toArray());
			}
		};

		if (addSyncProperty) jsonObject.put(SYNC_PROPERTY_NAME, syncProperty);

		lock.readLock().lock();

		try {
			map.forEach(entryConsumer);
		} finally {
			lock.readLock().unlock();
		}

		return jsonObject.toString();
	}

	public String toSyncJson() {
		return toJson(true);
	}

	public static MapWithCollection<String, Object> fromJsonString(String json,
																 CollectionAllocator<Object> allocator) {
		JSONObject jsonObject = new JSONObject(json);
		Iterator<String> iterator = jsonObject.keys();

		// The sync key must be present and boolean, otherwise getBoolean throws.
		boolean syncProperty = jsonObject.getBoolean(SYNC_PROPERTY_NAME);
		MapWithCollection<String, Object> mapWithSet =
				syncProperty ? newListBased(allocator) : newSetBased(allocator);

		while (iterator.hasNext()) {
			String key = iterator.next();
			// Skips the sync key so it does not become a map entry.
			if (SYNC_PROPERTY_NAME.contentEquals(key)) continue;
			
			// Array items are added one by one, as in fromJson.
			JSONArray values = jsonObject.getJSONArray(key);
			for (int idx = 0; idx < values.length(); idx++) mapWithSet.add(key, values.get(idx));
		}

		return mapWithSet;
	}
	
	private static AppLogger getLog() {
		return lazyLog.get();
	}
}
