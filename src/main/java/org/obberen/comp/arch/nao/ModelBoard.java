/*
 * Maps numeric ids to filter and hasher models, which Nao looks up when building data nodes.
 * Filter and hasher ids live in separate maps, so 1 and 2 each name both a filter and a hasher.
 * OnMap.forNao registers eight filters and two hashers under these ids.
 */
package org.obberen.comp.arch.nao;

import java.util.HashMap;
import java.util.Map;

public interface ModelBoard {
	int STORE_ID = 0;
	int OLZO1X_ID = 1;
	int OLZO1H_ID = 2;
	int ZLIB_UNWRAPPED_ID = 3;
	int ZLIB_WRAPPED_ID = 4;
	int BZIP2_ID = 5;
	int LZMA_NOSIZE_ID = 6;
	int LZMA_ID = 7;
	int LZMA_NOEOS_ID = 8;

	int ADLER_ID = 1;
	int CRC32_ID = 2;

	abstract public int maxFilterId();
	abstract public int maxHasherId();

	abstract public FilterModel getFilter(int id);
	abstract public HasherModel getHasher(int id);

	public class OnMap implements ModelBoard {
		protected final Map<Integer, FilterModel> filters =
			new HashMap<Integer, FilterModel>();
		protected final Map<Integer, HasherModel> hashers =
			new HashMap<Integer, HasherModel>();

		public OnMap with(FilterModel fmodel) {
			return with(filters, fmodel);
		}
		public OnMap with(HasherModel hmodel) {
			return with(hashers, hmodel);
		}
		protected <A extends Model> OnMap with
			(Map<Integer, A> map, A model)
		{
			// A model whose id is already present replaces the earlier one.
			map.put(model.getId(), model);
			return this;
		}
		
		public OnMap forNao() {
			return
			with(new StoreFilter(STORE_ID))
				.with(new Olzo1HFilter(OLZO1H_ID))
				.with(new ZlibFilter(ZLIB_UNWRAPPED_ID, false))
				.with(new ZlibFilter(ZLIB_WRAPPED_ID, true))
				.with(new Bzip2Filter(BZIP2_ID))
				.with(new LzmaFilter(LZMA_ID, true, true))
				.with(new LzmaFilter(LZMA_NOSIZE_ID, false, true))
				.with(new LzmaFilter(LZMA_NOEOS_ID, false, false))
				.with(new AdlerHasher(ADLER_ID))
				.with(new CRC32Hasher(CRC32_ID));
		}

		@Override
		public int maxFilterId() {
			return max(filters);
		}
		@Override
		public int maxHasherId() {
			return max(hashers);
		}
		protected int max(Map<Integer, ?> map) {
			// Yields -1 for an empty map.
			int m = -1;
			for (int n : map.keySet()) {
				m = Math.max(m, n);
			}
			return m;
		}

		@Override
		public FilterModel getFilter(int id) {
			// Unknown ids give null, which Nao turns into an unsupported-filter error.
			return filters.get(id);
		}
		@Override
		public HasherModel getHasher(int id) {
			return hashers.get(id);
		}

		@Override
		public String toString() {
			return "ModelBoard.OnMap["
				+ "filters: " + filters
				+ ", hashers: " + hashers
				+ "]";
		}
	}
}
