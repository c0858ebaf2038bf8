package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.obberen.cc.io.Channels;

/**
 * Tests nao files. The structure test reads every node header (checking its CRC), builds a map P
 * from the data nodes' domain positions to their image positions, loads every index node and
 * checks its entries against P. With data checking, every data node is also decompressed and its
 * stored hashes checked. One tester checks one file at a time.
 */
public class NaoTester {
	protected final ModelBoard models;
	protected final NaoTestReport report;
	protected boolean headerChecking = false;
	protected boolean indicesChecking = false;
	protected boolean algorithmsUsage = false;
	protected boolean dataChecking = false;

	protected final List<String> faults = new ArrayList<String>();

	public NaoTester(ModelBoard models, NaoTestReport report) {
		this.models = models;
		this.report = report;
	}

	/**
	 * The nao header's sizes checked against the nodes, and the nodes told.
	 */
	public NaoTester withHeaderChecking(boolean b) {
		headerChecking = b;
		return this;
	}
	public NaoTester withIndicesChecking(boolean b) {
		indicesChecking = b;
		return this;
	}
	/**
	 * The filters and hashers used told, and those not on the board are faults.
	 */
	public NaoTester withAlgorithmsUsage(boolean b) {
		algorithmsUsage = b;
		return this;
	}
	public NaoTester withDataChecking(boolean b) {
		dataChecking = b;
		return this;
	}

	/**
	 * True when no fault is found in the file.
	 */
	public boolean check(File file) {
		faults.clear();
		report.start(file);
		Nao nao = null;
		try {
			nao = new Nao(models).openRead(file);
			test(nao);
		} catch (IOException e) {
			fault(e);
		}
		finally {
			try {
				if (nao != null) nao.close();
			} catch (IOException e) {
				fault(e);
			}
		}
		for (String f : faults) report.fault(f);
		report.end(faults.isEmpty());
		return faults.isEmpty();
	}

	protected void test(Nao nao) throws IOException {
		long length = nao.file.length();
		// P, kept by image position, as two data nodes may start at one domain position.
		Map<Long, Long> data = new HashMap<Long, Long>();
		Map<Long, NodeHeader> indexes = new LinkedHashMap<Long, NodeHeader>();
		Map<String, Integer> filters = new TreeMap<String, Integer>();
		Map<String, Integer> hashers = new TreeMap<String, Integer>();
		long dpos = 0;
		long ipos = nao.getFirstNodePosition();
		boolean ended = false;
		while (!ended) {
			NodeHeader h = new NodeHeader();
			try {
				if (!nao.readHeaderAt(ipos, h)) {
					faults.add("No whole node header at " + ipos + ": the file is cut");
					break;
				}
			} catch (IOException e) {
				fault(e);
				break;
			}
			if (!h.isConsistent()) {
				faults.add("Inconsistent header of node at " + ipos);
				break;
			}
			if (h.hasType(0)) {
				ended = true;
				break;
			}
			if (h.getNodeSize() == -1 || h.getUnfilteredSize() == -1 && h.hasType(2)) {
				faults.add("Node at " + ipos + " of unknown size: it was never closed");
				break;
			}
			if (ipos + h.getNodeSize() > length) {
				faults.add("Node at " + ipos + " of " + h.getNodeSize()
					+ " bytes ends past the file's end: the file is cut");
				break;
			}
			if (h.hasType(1)) indexes.put(ipos, h);
			else {
				data.put(ipos, dpos);
				if (algorithmsUsage) {
					for (int id : h.getFilterIds())
						use(filters, models.getFilter(id), "filter", id, ipos);
					for (int id : h.getHasherIds())
						use(hashers, models.getHasher(id), "hasher", id, ipos);
				}
				if (dataChecking) checkData(nao, dpos, ipos, h);
				dpos += h.getUnfilteredSize();
			}
			ipos += h.getNodeSize();
		}
		if (headerChecking) {
			report.fact("nodes", data.size() + " data (" + dpos + " bytes), "
				+ indexes.size() + " index");
			if (ended && (dpos != nao.getOriginalSize() || ipos != nao.iend))
				faults.add("The nao header tells " + nao.getOriginalSize()
					+ " bytes in nodes up to " + nao.iend + ", the nodes hold "
					+ dpos + " bytes up to " + ipos);
		}
		if (algorithmsUsage) {
			report.fact("filters", usage(filters));
			report.fact("hashers", usage(hashers));
		}
		if (indicesChecking) {
			for (Map.Entry<Long, NodeHeader> e : indexes.entrySet())
				checkIndex(nao, e.getKey(), e.getValue(), data, indexes,
					ended ? Long.MAX_VALUE : ipos);
		}
	}

	protected void use(Map<String, Integer> usage, Model model,
		String kind, int id, long ipos)
	{
		if (model == null)
			faults.add("Unsupported " + kind + " `" + id + "' in data node at " + ipos);
		else usage.merge(model.toString(), 1, Integer::sum);
	}
	protected static String usage(Map<String, Integer> usage) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : usage.entrySet())
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey())
				.append(" (").append(e.getValue()).append(" nodes)");
		return sb.length() == 0 ? "none" : sb.toString();
	}

	/**
	 * Entries at depth 0 must name data nodes in P, those above index nodes one depth below.
	 * Entries at or past walked, where the nodes could not be read, are not judged.
	 */
	protected void checkIndex(Nao nao, long ipos, NodeHeader h,
		Map<Long, Long> data, Map<Long, NodeHeader> indexes, long walked)
	{
		IndexNode node;
		try {
			node = IndexNode.load(nao, null, ipos, h);
		} catch (IOException e) {
			faults.add("Index node at " + ipos + ": " + describe(e));
			return;
		}
		int n = node.length();
		long[] ds = new long[n];
		long[] is = new long[n];
		node.get(0, ds, is, 0, n);
		for (int i = 0; i < n; i++) {
			if (is[i] >= walked) continue;
			boolean right;
			if (h.getDepth() == 0) {
				Long d = data.get(is[i]);
				right = d != null && d == ds[i];
			}
			else {
				NodeHeader x = indexes.get(is[i]);
				right = x != null && x.getDepth() == h.getDepth() - 1
					&& x.getDomainPosition() == ds[i];
			}
			if (!right)
				faults.add("Index node at " + ipos + ": entry " + i + " ("
					+ ds[i] + " at " + is[i] + ") names no "
					+ (h.getDepth() == 0 ? "data" : "index") + " node there");
		}
		// Loading stops at the first entry whose CRC does not match. What follows must be the
		// zeros laid with the node, or that entry is damaged.
		int used = 20 + node.indexSize(0, n);
		ByteBuffer bb = ByteBuffer.allocate(h.getNodeSize() - used);
		try {
			Channels.readFully(nao.file.getChannel(), bb, ipos + used);
		} catch (IOException e) {
			fault(e);
			return;
		}
		for (byte b : bb.array()) {
			if (b != 0) {
				faults.add("Index node at " + ipos + ": entry " + n
					+ " is damaged (its CRC does not match)");
				break;
			}
		}
	}

	/**
	 * Decompresses the node; InDataNode checks the stored hashes at the data's end.
	 */
	protected void checkData(Nao nao, long dpos, long ipos, NodeHeader h) {
		InDataNode node = null;
		try {
			node = new InDataNode(nao, dpos, ipos).withHeader(h);
			InputStream in = node.getInput();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0);
			long size = node.getAbsoluteDomainPosition() - dpos;
			if (n == 0 || !node.hasEnded())
				faults.add("Data node at " + ipos + " is incomplete");
			else if (size != h.getUnfilteredSize())
				faults.add("Data node at " + ipos + " tells "
					+ h.getUnfilteredSize() + " bytes and holds " + size);
		} catch (IOException | RuntimeException e) {
			faults.add("Data node at " + ipos + ": " + describe(e));
		}
		finally {
			try {
				if (node != null) node.close();
			} catch (IOException e) {
				fault(e);
			}
		}
	}

	protected void fault(Exception e) {
		faults.add(describe(e));
	}
	protected static String describe(Exception e) {
		return e instanceof NaoException ? e.getMessage() : e.toString();
	}
}
