/*
 * Command-line compressor and decompressor for the nao format, which can also list, check and
 * follow files. processArguments turns the options into fields: an action, per-size compression
 * configurations, verification and threading choices. It then fulfils the pending configuration,
 * so it must run before doAction. doAction builds a FileSet of source/target rewrites and runs the
 * chosen action. That action runs one file at a time, on a fixed thread pool, or, for compression,
 * through a remote CompressorBridge fed by the Distributor task scheduler. Every failure only sets
 * the shared withFailures flag and prints an event on the shared PrettyPrinter. exit turns that
 * flag into the process status.
 */
package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.obberen.cc.getopt.Option;
import org.obberen.cc.getopt.OptionException;
import org.obberen.cc.getopt.OptionGetter;
import org.obberen.cc.getopt.OptionUsage;
import org.obberen.cc.io.Files;
import org.obberen.cc.io.Streams;
import org.obberen.cc.lang.Amending;
import org.obberen.cc.lang.Exceptions;
import org.obberen.cc.lang.Function1;
import org.obberen.cc.lang.Parsers;
import org.obberen.cc.lang.Predicate1;
import org.obberen.cc.lang.Predicates;
import org.obberen.cc.lang.Structural;
import org.obberen.cc.net.XAddress;
import org.obberen.cc.security.XMessageDigest;
import org.obberen.cc.text.PrettyPrinter;
import org.obberen.cc.util.Comparations;
import org.obberen.cc.util.Comparators;
import org.obberen.cc.util.KeyedHeapQueue;
import org.obberen.cc.util.KeyedQueue;
import org.obberen.cc.util.XArray;
import org.obberen.cc.util.XCollection;
import org.obberen.comp.arch.Archive1;
import org.obberen.comp.arch.gzip.jdk.JDKGzipArchive1;
import org.obberen.comp.arch.sip.SipArchive1;
import org.obberen.comp.disco.Compressor;
import org.obberen.comp.disco.CompressorBridge;
import org.obberen.comp.trans.Compression;
import org.obberen.comp.util.FileRewriting;
import org.obberen.comp.util.FileSet;
import org.obberen.comp.util.Performance;

/**
 * All configuration lives in instance fields, so one instance serves one command line.
 */
public class Tool2 {
    /**
     * Seconds between retries when --wait or --follow is given without a value; setWait turns 1.0
     * into 1000 ms.
     */
    protected static final double DEFAULT_WAIT = 1.0;
    /**
     * Buffer size in bytes (16384) for every stream copy and for each follower's read buffer.
     */
    protected static final int COPY_SIZE = 16*1024;
    /**
     * Header printed on stdout before the output of a followed file whenever output switches from
     * another file, in the style of tail.
     */
    protected static final String TAIL_HEADER_FORMAT = "\n==> %s <==\n";

    /**
     * The call order matters: arguments fill the fields and the file list, the action reads them,
     * and exit ends the JVM with status 1 if anything failed.
     */
    public static void main(String[] args) {
        final Tool2 tool = new Tool2();
        tool.processArguments(args);
        tool.doAction();
        tool.exit();
    }

    /**
     * Diagnostics go to stderr; worker threads share this printer, so the event methods
     * synchronize on it.
     */
    protected final PrettyPrinter pp = new PrettyPrinter(System.err);
    /**
     * Stays null until an action option is seen; doAction then falls back to COMPRESS.
     */
    protected Action action = null;
    /**
     * Volatile because pool threads, distributor threads and follower code all set it through
     * failed(), while exit reads it on the main thread.
     */
    protected volatile boolean withFailures = false;
    /**
     * Set when option parsing throws; actionHelp prints its message.
     */
    protected Throwable error = null;
    /**
     * Extra text printed after the usage, filled by "--algorithm-options help".
     */
    protected String extraInfo = null;

    // Setup

    protected final Map<String, Archive1> decompressors;

    protected enum Verbosity { QUIET, NORMAL, VERBOSE }
    /**
     * QUIET is only assigned here; the code tests for VERBOSE alone, which enables the progress
     * events and the final OK/KO line.
     */
    protected Verbosity verbosity = Verbosity.NORMAL;
    protected boolean stdout = false;
    protected boolean flush = false;
    protected boolean force = false;
    protected boolean append = false;
    protected boolean keep = false;
    protected boolean recursive = false;
    /**
     * Negative means "not given"; seekedInput and ensureStreams only seek when skip > 0 or tail >=
     * 0.
     */
    protected long skip = -1;
    protected long tail = -1;
    /**
     * Retry period in milliseconds once set; any value above 0 sends decompression down the
     * follower path.
     */
    protected long wait = -1;
    protected boolean follow = false;
    protected String suffix = "nao";
    protected boolean pretend = false;
    protected boolean join = false;
    /**
     * Extensions whose files are decompressed by their reader before being compressed again;
     * initially every key of decompressors.
     */
    protected Set<String> toDecompress;
    /**
     * Extensions never taken as compression sources; initially the same three keys, so already
     * compressed files are skipped.
     */
    protected Set<String> toExclude;
    protected File outDirectory = null;

    protected static final Map<String, Integer> name2hasher =
        new HashMap<String,Integer>();

    protected static final Map<String, Integer> name2filter =
        new HashMap<String,Integer>();

    /**
     * True once -a, -o or -b changed the configuration after the last -g; fulfillConf then records
     * it at size 0.
     */
    protected boolean currentChanged = false;
    /**
     * Replaced by a fresh board at each -g, so filter options given before a limit do not leak
     * into the next configuration.
     */
    protected ModelBoard currentModelBoard = newModelBoard();
    /**
     * Keeps the board created first; every decompression, test and follower reads with it,
     * whatever -g did later.
     */
    protected final ModelBoard firstModelBoard = currentModelBoard;

    protected String currentFilterName = "zlib";
    /**
     * Default filter, matching the "zlib" name above; stablishLimit(OptionUsage) restores both
     * after each -g.
     */
    protected int currentFilter = ModelBoard.ZLIB_UNWRAPPED_ID;
    /**
     * Default data node size of 1 MiB, restored after each -g.
     */
    protected int currentBlockSize = 1024*1024;

    /**
     * Immutable snapshot of the board, filter id and block size chosen for files at or above one
     * size limit.
     */
    protected static class NaoConf {
        public final ModelBoard modelBoard;
        public final int filter;
        public final int blockSize;
        public NaoConf(ModelBoard modelBoard, int filter, int blockSize) {
            this.modelBoard = modelBoard;
            this.filter = filter;
            this.blockSize = blockSize;
        }
    }
    protected static ModelBoard newModelBoard() {
        return new ModelBoard.OnMap().forNao();
    }
    /**
     * Sorted from largest limit to smallest; naoConf relies on that order to pick the largest
     * limit not above a file's size.
     */
    protected TreeMap<Long, NaoConf> confBySize;

    /**
     * Entries per index node for each tree height, replaced by -i.
     */
    protected int[] indexCounts = NaoOutputStream.DEFAULT_INDEX_SIZES;
    /**
     * Hash ids written into each output; crc32 unless -H gives a list.
     */
    protected int[] hashers = new int[] { ModelBoard.CRC32_ID };
    /**
     * Effort level 1 to 9, set by -1 … -9, --fast and --best.
     */
    protected int compressionEffort = 6;

    /**
     * Class instantiated once per compressed file by newVerifier, because the hash verifier keeps
     * per-file digest state.
     */
    protected Class<? extends Verifier> verifierClazz = AbsentVerifier.class;

    protected FileSet fiset = null;
    protected List<String> files = null;
    /**
     * Expression applied to the processor count; fulfillConf evaluates it only when -t was given,
     * otherwise threads stays 0 and actions run sequentially.
     */
    protected Function1<Double,Double> threadsAmend = null;
    protected int threads = 0;
    /**
     * Scales the remote worker count into the Distributor's task limit: with the default factor
     * 1.5 and 4 remote threads, up to 6 files are in flight.
     */
    protected Function1<Double,Double> extraAmend = Amending.mul(1.5);

    /**
     * When set, compression goes through the remote compressor bridge instead of local threads.
     */
    protected InetSocketAddress discoAddress = null;

    /**
     * Key function that gives the distributor's queue each task's id, so a task can be found again
     * by id in calledback.
     */
    public static final Function1<Distributor.Task,Long> TASK_ID =
        new Function1<Distributor.Task,Long>() {
            public Long eval(Distributor.Task task) { return task.id; }
        };

    /**
     * Registers the three readers, then starts both extension sets as copies of the same key set,
     * so -u and -e edit them independently.
     */
    protected Tool2() {
        decompressors = new HashMap<String,Archive1>();
        decompressors.put("gz", new JDKGzipArchive1());
        decompressors.put("sip", new SipArchive1());
        decompressors.put("nao", new NaoArchive1(firstModelBoard));
        toDecompress = new HashSet<String>(decompressors.keySet());
        toExclude = new HashSet<String>(toDecompress);
        // The reversed comparator is what makes naoConf's tailMap return limits at or below a
        // size.
        confBySize = new TreeMap<Long, NaoConf>(
            Comparators.<Long>reverse(Comparators.<Long>comparable()));
        // The size-0 entry guarantees naoConf always finds a configuration, even when no -g is
        // given.
        confBySize.put(0L, new NaoConf(
            newModelBoard(), currentFilter, currentBlockSize));
    }
    static {
        name2hasher.put("adler", ModelBoard.ADLER_ID);
        name2hasher.put("crc32", ModelBoard.CRC32_ID);
        name2filter.put("olzo1x", ModelBoard.OLZO1X_ID);
        name2filter.put("olzo1h", ModelBoard.OLZO1H_ID);
        name2filter.put("zlib", ModelBoard.ZLIB_UNWRAPPED_ID);
        name2filter.put("zlib+wrap", ModelBoard.ZLIB_WRAPPED_ID);
        name2filter.put("bzip2", ModelBoard.BZIP2_ID);
        name2filter.put("lzma", ModelBoard.LZMA_NOSIZE_ID);
        name2filter.put("lzma+size", ModelBoard.LZMA_ID);
        name2filter.put("lzma-eos", ModelBoard.LZMA_NOEOS_ID);
    }

    // Command-line options

    protected
    Option[] getOptions() {
        // Built anew on each call; actionHelp calls it again to print the usage, so the -u and -e
        // help shows the sets as they stand then.
        return new Option[] {
        // ACTION
        new Option("h", "help").
        withHelp("This help message"),
        new Option("L", "license").
        withHelp("Display software license"),
        new Option("V", "version").
        withHelp("Display version number"),
        new Option("C", "compress").
        withHelp("Compress given files. Default action."+
            " Output goes to a file with the same name and .nao extension."+
            " If the original file has .nao extension, recompression is"+
            " supposed"),
        new Option("d", "decompress").
        withHelp("Decompress given files"),
        new Option("l", "list").
        withHelp("List compressed file contents"),
        new Option("T", "test", "test-structure").
        withHelp(
            "Test compressed file structure."+
            " All nodes headers are read and its checksum checked."+
            " A map P from domain to image position is build with all nodes."+
            " All indices are loaded and theirs contents are checked against"+
            " the map P"),
        new Option("I", "test-integrity").
        withHelp(
            "Test compressed file integrity."+
            " Includes all actions done with -s and also data nodes are"+
            " decompressed and theirs checksums checked."),

        // ACTION MODIFIERS
        new Option("p", "pretend").
        withHelp("When compressing or decompressing, no real"+
            " activity is done; only source and target files are shown"),
        new Option("y", "verify").withArgument("method").
        withHelp("When compressing, verifies that the generated file"+
            " is correct; has no effect on any other action."+
            " The structure of the generated file is checked"+
            " (similar to the action --test-structure)."+
            " If correct, the file is decompressed and compared against the"+
            " original data. The comparison method depends on the input"+
            " data and this option argument (if given). When reading"+
            " from a file, the method defaults to `cmp'; when reading"+
            " from the stdin, the method defaults to `hash'."+
            " The following values are legal for the method:"+
            " `cmp' (original file is reread and compared with decompression),"+
            " `hash' (compares a cryptographic hash of original data"+
            " and of decompressed data)"+
            " `crc' (compressed data is fully read to force checking its"+
            " internal crc data)"),
        new Option("m", "out-directory").withArgument("dir").
        withHelp("Output files are created on this directory."+
            " If recursively compressing,"+
            " subdirectory structure is copied"),

        // COMPRESSION OPTIONS
        new Option("1", "fast").
        withHelp("Compress faster"),
                 new Option("2"),
                 new Option("3"),
                 new Option("4"),
                 new Option("5"),
                 new Option("6"),
                 new Option("7"),
                 new Option("8"),
        new Option("9", "best").
        withHelp("Compress better"),
        new Option("a", "algorithm").withArgument("alg").
        withHelp("Set the compression algorith."+
            " Has effect when compressing or recompressing."+
            " One of "+name2filter.keySet()),
        new Option("o", "algorithm-options").withArgument("algopts").
        withHelp("Options to configure the compression algorithm;"+
            " set it to `help' to get a list of options"+
            " for the current active algorithm"),
        new Option("b", "block-size").withArgument("size").
        withHelp("Data nodes size"),
        new Option("g", "greater").withArgument("size").
        withHelp("Previous algorithm selection and configuration"+
            " (--algorith, --algorith-options and --block-size)"+
            " is applied only to files greater or equal than the"+
            " given size. After this option, algorithm configuration"+
            " is set to its default values. An implicit call to this"+
            " option with 0 is supposed at the end of the arguments list"),
        new Option("H", "hash").withArgument("hashes").
        withHelp("Hashes computed on data."+
            " A comma-separated list of hash names in: crc32, adler."+
            " By default, crc32"),
        new Option("i", "index-size").withArgument("counts").
        withHelp("Number of entries in index nodes, by height"),

        // TUNING
        new Option("c", "stdout").
        withHelp("For decompression, write on standard output"+
            " and keep original files unchanged."+
            " For compression, read data for the first file from the"+
            " standard input."),
        new Option("F", "flush").
        withHelp("When compressing from the input stream,"+
            " flushes after each block of data"),
        new Option("u", "uncompressing").withArgument("filetypes").
        withHelp("File extensions that will be decompressed before"+
            " compressing. Currently `"+XCollection.join(",", toDecompress)+"'"),
        new Option("e", "exclude").withArgument("filetypes").
        withHelp("File ending with this extensions will not be"+
            " considered. Currently `"+XCollection.join(",", toExclude)+"'"),
        new Option("j", "join").
        withHelp("When compressing, if several files can be the source"+
            " for the same target nao file, join them by the modification"+
            " time"),
        new Option("A", "append").
        withHelp("When compressing from the stdin,"+
            " if the target file already exists, append to it"),
        new Option("f", "force").
        withHelp("Force overwrite of output file"),
        new Option("k", "keep").
        withHelp("Keep original files"),
        new Option("q", "quiet").
        withHelp("Suppress all warnings"),
        new Option("v", "verbose").
        withHelp("Verbose mode"),
        new Option("r", "recursive").
        withHelp("Operate recursively on directories"),
        new Option("S", "suffix").withArgument(".suf").
        withHelp("Use suffix .suf on compressed files"),
        new Option("w", "wait", "wait-eof").optionalArgument("secs").
        withHelp("When decompressing, wait for the eof."+
            " Retry every secs (can be a real number) seconds"),
        new Option("W", "follow").optionalArgument("secs").
        withHelp("Emulates the `--follow' option of the `tail' program"),
        new Option("s", "skip").withArgument("N").
        withHelp("When decompressing, skip the first N bytes"),
        new Option("n", "tail").withArgument("N").
        withHelp("When decompressing, start N bytes before the"+
            " end of uncompressed data"),

        // Multiple thread support
        new Option("t", "threads").withArgument("expr").
        withHelp("Threads to solve the given problem."+
            " It's an expression relative to the available processors."+
            " Use a constant to fix the number of threads"),
        new Option("x", "extra").withArgument("expr"),

        // Distributed support
        new Option("D", "disco", "distributed").withArgument("host[:port]").
        withHelp("Address of the RMI registry with the DisCo compression"+
            " workers"),
        };
    }

    public
    void processArguments(String[] args) {
        // The getter is reset with the arguments, and whatever is not an option is left over as
        // the file list.
        OptionGetter getopt = new OptionGetter(getOptions()).reset(args);
        try {
            OptionUsage ou;
            // Options apply in command-line order, which matters for -a, -o, -b and -g: each -g
            // closes the configuration built so far.
            while ( (ou=getopt.next())!=null ) {
                Option opt = ou.getOption();
                if ( opt.equals("help") )
                    { setAction(Action.HELP, ou); }
                else if ( opt.equals("license") )
                    { setAction(Action.LICENSE, ou); }
                else if ( opt.equals("version") )
                    { setAction(Action.VERSION, ou); }
                else if ( opt.equals("compress") )
                    { setAction(Action.COMPRESS, ou); }
                else if ( opt.equals("decompress") )
                    { setAction(Action.DECOMPRESS, ou); }
                else if ( opt.equals("list") )
                    { setAction(Action.LIST, ou); }
                else if ( opt.equals("test-structure") )
                    { setAction(Action.STRUCTURE, ou); }
                else if ( opt.equals("test-integrity") )
                    { setAction(Action.INTEGRITY, ou); }

                else if ( opt.equals("pretend") )
                    { pretend = true; }
                else if ( opt.equals("verify") )
                    {
                        // A bare -y means reread-and-compare; newVerifier swaps it for hashing
                        // when the data comes from stdin.
                        String kind = ou.getArity()==0 ?
                            "cmp" : ou.getValue().toLowerCase();
                        if ( "cmp".equals(kind) )
                            { verifierClazz = RereadVerifier.class; }
                        else if ( "hash".equals(kind) )
                            { verifierClazz = HashVerifier.class; }
                        else if ( "crc".equals(kind) )
                            { verifierClazz = CRCVerifier.class; }
                        else
                            { throw ou.unexpectedValue(); }
                    }
                else if ( opt.equals("out-directory") )
                    { outDirectory = new File(ou.getValue()); }

                else if ( ou.getUsedName().length()==1 &&
                        Character.isDigit(ou.getUsedName().charAt(0)) )
                    { compressionEffort = Integer.parseInt(ou.getUsedName()); }
                else if ( opt.equals("fast") )
                    { compressionEffort = 1; }
                else if ( opt.equals("best") )
                    { compressionEffort = 9; }

                else if ( opt.equals("algorithm") )
                    { setCompressionAlgorithm(ou); }
                else if ( opt.equals("algorithm-options") )
                    { setCompressionOptions(ou); }
                else if ( opt.equals("block-size") )
                    { setBlockSize(ou); }
                else if ( opt.equals("greater") )
                    { stablishLimit(ou); }

                else if ( opt.equals("hash") )
                    { setHashers(ou); }
                else if ( opt.equals("index-size") )
                    { setIndexSizes(ou); }

                else if ( opt.equals("stdout") )
                    { stdout = true;  }
                else if ( opt.equals("flush") )
                    { flush = true;  }
                else if ( opt.equals("uncompressing") )
                    { setDecompressing(ou); }
                else if ( opt.equals("exclude") )
                    { setExclude(ou); }
                else if ( opt.equals("join") )
                    { join = true; }
                else if ( opt.equals("append") )
                    { append = true; }
                else if ( opt.equals("force") )
                    { force = true;  }
                else if ( opt.equals("keep") )
                    { keep = true;  }

                else if ( opt.equals("quiet") )
                    { verbosity = Verbosity.QUIET;  }
                else if ( opt.equals("verbose") )
                    { verbosity = Verbosity.VERBOSE;  }

                else if ( opt.equals("recursive") )
                    { recursive = true; }
                else if ( opt.equals("suffix") )
                    { setSuffix(ou); }

                else if ( opt.equals("wait-eof") || opt.equals("follow") )
                    {
                        // A bare -w or -W uses DEFAULT_WAIT; an explicit value must be a
                        // non-negative real number of seconds.
                        setWait(ou.getValue(
                            Parsers.nonNegativeDouble(Parsers.DOUBLE),
                            DEFAULT_WAIT));
                        // Both options set the period; only -W also keeps files followed after
                        // their current end.
                        follow = opt.equals("follow");
                    }
                else if ( opt.equals("skip") )
                    {
                        // Both values are parsed as non-negative integers; seekedInput and
                        // ensureStreams combine them.
                        skip = ou.getValue(Parsers.nonNegativeInt(
                            Parsers.INTEGER));
                    }
                else if ( opt.equals("tail") )
                    {
                        tail = ou.getValue(Parsers.nonNegativeInt(
                            Parsers.INTEGER));
                    }

                else if ( opt.equals("threads") )
                    { threadsAmend = ou.getValue(Amending.PARSER); }
                else if ( opt.equals("extra") )
                    { extraAmend = ou.getValue(Amending.PARSER); }

                else if ( opt.equals("distributed") )
                    { discoAddress = ou.getValue(XAddress.hostPort(53696)); }

                else { throw ou.unsupportedOption(); }
            }
        } catch (Throwable e) {
            error = e;
            action = Action.HELP;
        }
        // The remaining arguments are only read after the loop, even on error, so files is never
        // left null.
        files = getopt.getRemaining();
        // Must run after every option, because it turns the last pending configuration into the
        // size-0 entry and computes threads.
        fulfillConf();
    }

    protected
    void setAction(Action action, OptionUsage ou) throws OptionException {
        // Once help is chosen it sticks. Otherwise a second, different action is an error,
        // repeating the same action is accepted, and help overrides any earlier action.
        if ( this.action == Action.HELP )
            { return; }
        if ( this.action!=null && action!=Action.HELP &&
                this.action!=action )
            {
                throw new OptionException(
                    "Illegal option `" + ou.getUsedName() + "'" +
                    ": an action option for " + this.action + " already given");
            }
        this.action = action;
    }

    protected
    void setCompressionAlgorithm(OptionUsage ou) throws OptionException {
        // Names are matched in lower case, so "LZMA" selects the same filter as "lzma".
        String alg = ou.getValue().toLowerCase();
        Integer id = name2filter.get(alg);
        if ( id!=null ) {
            currentFilterName = alg;
            currentFilter = id;
            currentChanged = true;
        } else {
            throw ou.unexpectedValue("Unknown compression algorithm");
        }
    }

    protected
    void setCompressionOptions(OptionUsage ou) throws OptionException {
        String opts = ou.getValue();
        // The filter model comes from the current board, which stablishLimit replaces, so options
        // attach to the configuration being built now; it may be null for a filter without a
        // model.
        FilterModel f = currentModelBoard.getFilter(currentFilter);
        // "help" does not configure anything; it switches to the help action and stores the
        // filter's option text for actionHelp.
        if ( "help".equals(opts) ) {
            action = Action.HELP;
            extraInfo = f==null ?
                ("Filter `" + currentFilterName + "' not yet fully supported") :
                ("Options for `" + currentFilterName + "' " +
                    f.configurationHelp());
        } else {
            // With no model for the filter the options are silently skipped; a configure failure
            // is reported as a bad value of this option.
            if ( f!=null) {
                try {
                    f.configure(opts);
                    currentChanged = true;
                } catch (Throwable e) {
                    throw ou.unexpectedValue(e);
                }
            }
        }
    }

    protected
    void setBlockSize(OptionUsage ou) {
        // Sizes are parsed by the storage parser, so unit suffixes are accepted; anything above
        // Integer.MAX_VALUE is rejected.
        double s = ou.getValue(Parsers.STORAGE);
        if ( s<=Integer.MAX_VALUE ) {
            currentBlockSize = (int)s;
            currentChanged = true;
        } else {
            throw ou.unexpectedValue("Should be less than 2Gb");
        }
    }

    protected
    void stablishLimit(OptionUsage ou) throws OptionException {
        // Records the configuration built so far under the given size, then resets to the
        // defaults. Example: "-a lzma -g 10M -a bzip2" stores lzma at 10M, and fulfillConf later
        // stores bzip2 at 0.
        stablishLimit(ou.getValue(Parsers.STORAGE).longValue());
        currentChanged = false;
        currentModelBoard = newModelBoard();
        currentFilterName = "zlib";
        currentFilter = ModelBoard.ZLIB_UNWRAPPED_ID;
        currentBlockSize = 1024*1024;
    }

    protected
    void fulfillConf() {
        // If nothing changed after the last -g, the size-0 default from the constructor stays in
        // place.
        stablishDefaultLimit();
        if (threadsAmend!=null) {
            // The expression sees the processor count: with 8 processors, an expression that
            // halves gives 4 threads; a negative result is clamped to 0.
            threads = Runtime.getRuntime().availableProcessors();
            threads = Math.max(0, Amending.round2int(threadsAmend, threads));
        }
    }

    protected
    void stablishDefaultLimit() {
        // Replaces the constructor's size-0 entry with the pending configuration.
        if (currentChanged)
            { stablishLimit(0L); }
    }

    protected
    void stablishLimit(long size) {
        // An existing limit of the same size is overwritten, so the last -g for a size wins.
        confBySize.put(size, new NaoConf(
            currentModelBoard, currentFilter, currentBlockSize));
    }

    protected
    void setHashers(OptionUsage ou) throws OptionException {
        // Splitting then compacting drops empty items, so "crc32, ,adler" yields two ids in the
        // given order; any unknown name rejects the whole option.
        String[] hs = byCommas(ou.getValue());
        int nonempty = nonEmpty(hs);
        hashers = new int[nonempty];
        for ( int i=0; i<nonempty; i++ ) {
            String h = hs[i].toLowerCase();
            Integer id = name2hasher.get(h);
            if ( id!=null )
                { hashers[i] = id; }
            else
                { throw ou.unexpectedValue("Unknown hashing algorithm"); }
        }
    }

    protected
    void setIndexSizes(OptionUsage ou) {
        // Each count is a storage size between 2 and Integer.MAX_VALUE, one per index height;
        // "64,1k" gives {64, 1024}. An empty list is rejected, and indexCounts only changes once
        // every entry is valid.
        String[] cs = byCommas(ou.getValue());
        int nonempty = nonEmpty(cs);
        int[] is = new int[nonempty];
        for ( int i=0; i<nonempty; i++ ) {
            double s;
            try {
                s = Parsers.STORAGE.eval(cs[i]);
            } catch (NumberFormatException e) {
                throw ou.unexpectedValue("Bad size `"+cs[i]+"'", e);
            }
            if ( s<=Integer.MAX_VALUE ) {
                if ( s>=2 ) {
                    is[i] = (int)s;
                } else {
                    throw ou.unexpectedValue("Size `"+cs[i]+"'"+
                        " should be greather than or equal to 2");
                }
            } else {
                throw ou.unexpectedValue("Size `"+cs[i]+"'"+
                    " should be less than 2Gb");
            }
        }
        if ( is.length==0 )
            { throw ou.unexpectedValue("Empty size list"); }
        indexCounts = is;
    }

    protected
    void setDecompressing(OptionUsage ou) { setExtList(toDecompress, ou); }

    protected
    void setExclude(OptionUsage ou) { setExtList(toExclude, ou); }

    protected
    void setExtList(Set<String> set, OptionUsage ou) {
        // A leading '+' adds to the current set, a leading '-' removes from it, and a bare list
        // replaces it. Example: with {gz,sip,nao}, "-e -nao" leaves {gz,sip}.
        String value = ou.getValue();
        // Changes are built in a copy, so an unknown extension part way through leaves the set
        // untouched.
        Set<String> tmp = new HashSet<String>(set.size());
        boolean adding = true;
        if ( value.length()>0 ) {
            char op = value.charAt(0);
            if ( op=='+' || op=='-' ) {
                value = value.substring(1);
                tmp.addAll(set);
                adding = (op=='+');
            }
        }
        String[] exts = byCommas(value);
        int nonempty = nonEmpty(exts);
        for ( int i=0; i<nonempty; i++ ) {
            // Only extensions that have a reader are accepted, both for adding and for removing.
            if ( decompressors.containsKey(exts[i]) ) {
                if ( adding )
                    { tmp.add(exts[i]); }
                else
                    { tmp.remove(exts[i]); }
            } else {
                throw ou.unexpectedValue(
                    "Cannot manage files with extension `"+exts[i]+"'");
            }
        }
        set.clear();
        set.addAll(tmp);
    }

    protected
    void setSuffix(OptionUsage ou) throws OptionException {
        // Leading dots are stripped, so ".nao" and "..nao" both become "nao"; an all-dots value is
        // rejected.
        String clean = ou.getValue();
        while ( clean.startsWith(".") ) {
            clean = clean.substring(1);
        }
        if ( clean.length()==0 )
            { throw ou.unexpectedValue("It is empty (after removing dots)"); }
        suffix = clean;
    }

    protected
    void setWait(double wait) {
        // Seconds to milliseconds, truncated: 0.5 gives 500, and 0.0004 gives 0, which disables
        // following because actionDecompress needs wait > 0.
        this.wait = (long)(1e3*wait);
    }

    // Actions: go!

    protected
    enum Action {
        HELP, LICENSE, VERSION,
        COMPRESS, DECOMPRESS, LIST, STRUCTURE, INTEGRITY
    };

    /**
     * Must be called after processArguments; with no action option given, files are compressed.
     */
    public
    void doAction() {
        if ( action==null )
            { action = Action.COMPRESS; }
        switch (action) {
          case HELP: actionHelp(); break;
          case LICENSE: actionLicense(); break;
          case VERSION: actionVersion(); break;
          case COMPRESS: actionCompress(); break;
          case DECOMPRESS: actionDecompress(); break;
          case LIST: actionList(); break;
          case STRUCTURE: actionStructure(); break;
          case INTEGRITY: actionIntegrity(); break;
        }
    }

    public
    void exit() {
        // The summary line only appears in verbose mode; the exit status is set either way.
        if ( verbosity==Verbosity.VERBOSE ) {
            if ( withFailures )
                { pp.outdentAll().println(); }
            pp.println(withFailures ?
                "KO: Some actions failed" :
                "OK: Everything performed successfully").flush();
        }
        // Status 1 if any action, in any thread, called failed().
        System.exit(withFailures ? 1 : 0);
    }

    protected
    void failed() { withFailures = true; }

    // Files

    protected
    class MyFileSet extends FileSet {
        @Override
        protected void unexpectedDirectory(File dir) {
            pp.print("nao: ").print(dir).print(" is a directory -- ignored").
                println().flush();
        }
        @Override
        protected void unexpectedFile(File file) {
            pp.print("Unexpected file `").print(file).print("'").
                println().flush();
        }
        @Override
        protected void cannotFindFile(File file) {
            pp.print("Cannot find file `").print(file).print("'"+
                " (and none of its alternatives)").println().flush();
        }
    }

    /**
     * Recursion and the output root are set here; the compress and decompress builders add naming
     * rules and readers on top.
     */
    protected
    void createFileSet() {
        fiset = new MyFileSet();
        if ( recursive )
            { fiset.recursive(true); }
        if ( outDirectory!=null ) {
            fiset.targetRoot(outDirectory);
        }
    }

    // Action implementation

    protected
    void actionHelp() {
        // Any stored error is printed and makes the exit status 1. The usage is shown when there
        // is no error or when the error came from option parsing.
        if ( error!=null ) {
            pp.print("Error: ").indent().println(error.getMessage()).
                outdent();
            if ( verbosity==Verbosity.VERBOSE )
                { pp.print("TRACE:").indent().println().outdent(); }
            failed();
        }
        if ( error==null || error instanceof OptionException ) {
            pp.print("Usage: java "+getClass().getName()+
                    " <options...> <files...>\nOptions:").
                indent().println().
                print(new OptionGetter(getOptions())).
                outdent().println();
        }
        if ( extraInfo!=null )
            { pp.println().print(extraInfo).println(); }
        pp.flush();
    }

    protected
    void actionLicense() {
        pp.println("nao 1.0").flush();
    }

    protected
    void actionVersion() { actionLicense(); }

    /**
     * A name given without the suffix can match "name.suffix", targets drop the suffix, and only
     * sources ending in the suffix are taken.
     */
    protected
    void createDecompressionFileSet() {
        createFileSet();
        fiset.
            addAlternative(tryAddingExtension(suffix)).
            addReader(reader()).
            targetName(Files.changeExtensionName(new String[] { suffix }, null));
        for ( String file : files ) {
            fiset.addSourceRoot(file, hasExtension(suffix));
        }
    }

    protected
    void actionList() {
        createDecompressionFileSet();
        // For each file, the compressed size is its length on disk and the uncompressed size is
        // what the rewrite reports for its source.
        List<FileRewriting> rews = fiset.contents();
        if ( !rews.isEmpty() )
            { listHeader("Compressed", "Uncompressed", "Ratio", "File"); }
        long tcsz = 0;
        long tusz = 0;
        for ( FileRewriting rew : rews ) {
            File file = rew.sources().iterator().next();
            long csz = file.length();
            long usz = rew.sourceSize();
            tcsz += csz;
            tusz += usz;
            listInfo(usz, csz, file.toString());
            System.err.flush();
        }
        // The totals line is only printed when more than one file was listed.
        if ( rews.size()>1 )
            { listInfo(tusz, tcsz, "(totals)"); }
    }

    protected
    void listHeader(String uncomp, String comp, String ratio, String file) {
        // Fixed-width columns: two 19-wide sizes, a 7-wide ratio, then the name.
        System.err.format("%1$19s %2$19s %3$7s  %4$s\n",
            uncomp, comp, ratio, file);
    }

    protected
    void listInfo(long usz, long csz, String filename) {
        // Savings as a percentage computed by Performance.savings from the two sizes.
        double ratio = 100 * Performance.savings(usz, csz);
        System.err.format("%1$19d %2$19d %3$6.2f%%  %4$s\n",
            csz, usz, ratio, filename);
    }

    protected
    NaoTester naoTester(NaoTestReport report) {
        // Always reads with the first model board; header, index and algorithm checks make up the
        // structure test, and the integrity test adds data checking.
        return new NaoTester(firstModelBoard, report).
            withHeaderChecking(true).
            withIndicesChecking(true).
            withAlgorithmsUsage(true);
    }

    protected
    void actionStructure() {
        createDecompressionFileSet();
        NaoTester tester = naoTester(new NaoTestReport.PrettyPrinted(pp));
        List<FileRewriting> rews = fiset.contents();
        for ( FileRewriting rew : rews ) {
            // A failed check only marks the run as failed; the remaining files are still checked.
            if ( !tester.check(rew.sources().iterator().next()) ) {
                failed();
            }
        }
    }

    protected
    void actionIntegrity() {
        createDecompressionFileSet();
        // Zero or one thread runs in the calling thread; more use a fixed pool through threaded.
        if ( threads<=1 )
            { actionIntegrity1(); }
        else
            { actionIntegrityN(); }
    }

    protected
    void actionIntegrity1() {
        NaoTester tester = naoTester(new NaoTestReport.PrettyPrinted(pp)).
            withDataChecking(true);
        List<FileRewriting> rews = fiset.contents();
        for ( FileRewriting rew : rews ) {
            if ( !tester.check(rew.sources().iterator().next()) ) {
                failed();
            }
        }
    }

    protected
    void actionIntegrityN() {
        // One printed report is shared; each worker wraps it in a Batched report so output from
        // parallel checks is grouped per file.
        final NaoTestReport report = new NaoTestReport.PrettyPrinted(pp);
        threaded(new Function1<FileRewriting,Runnable>() {
                public Runnable eval(final FileRewriting rew) {
                    return new Runnable() {
                        @Override public void run()
                            { integrity(rew, report); }
                    };
                }
        });
    }

    protected
    void integrity(FileRewriting rew, NaoTestReport baseReport) {
        NaoTester tester = naoTester(new NaoTestReport.Batched(baseReport)).
            withDataChecking(true);
        if ( !tester.check(rew.sources().iterator().next()) ) {
            failed();
        }
    }

    protected
    void actionDecompress() {
        createDecompressionFileSet();
        // Waiting takes precedence over threads. The threaded path is skipped with --stdout so
        // outputs do not interleave, and --pretend only lists the planned rewrites.
        if ( !pretend && wait>0 )
            { actionDecompressW(); }
        else if ( threads>1 && !pretend && !stdout )
            { actionDecompressN(); }
        else
            { actionDecompress1(); }
    }

    protected
    void actionDecompress1() {
        List<FileRewriting> rews = fiset.contents();
        for ( FileRewriting rew : rews ) {
            if ( pretend )
                { explain("Would decompress", rew); }
            else
                { decompress(rew); }
        }
    }

    protected
    void actionDecompressN() {
        threaded(new Function1<FileRewriting,Runnable>() {
                public Runnable eval(final FileRewriting rew) {
                    return new Runnable() {
                        @Override public void run()
                            { decompress(rew); }
                    };
                }
        });
    }

    protected
    void decompress(FileRewriting rew) {
        // The target is checked here instead of when the file set is built, so a file that
        // appeared meanwhile is still refused without -f.
        event("Decompressing", rew);
        InputStream in = null;
        try {
            OutputStream out;
            try {
                if ( stdout ) {
                    // With --stdout no target file is created, and the sources are kept below
                    // whatever -k says.
                    out = System.out;
                } else {
                    File target = rew.target();
                    if ( target.exists() && !force )
                        { throw new IOException("Target `"+target+"' exists");}
                    ensureTargetDirectory(target);
                    out = rew.output();
                }
                in = seekedInput(rew);
                Streams.copy(COPY_SIZE, in, out);
                // Commit comes only after the whole copy succeeded; the finally below runs
                // rollback on every path, after a commit as well.
                rew.commit();
                if ( !keep && !stdout ) {
                    rew.deleteSources();
                }
                event("Decompressed", rew);
            } finally {
                closeIgnoringErrors(in);
                rew.rollback();
            }
        } catch (Throwable e) {
            failed();
            event("Failed while decompressing", rew, e);
        }
    }

    /**
     * The start position is max(size - tail, skip), and the stream is only seeked when it is
     * positive. Example: size 1000, tail 100 gives 900; adding skip 950 gives 950; tail 2000 gives
     * -1000, so reading starts at 0.
     */
    protected
    InputStream seekedInput(FileRewriting rew) throws IOException {
        File src = rew.sources().iterator().next();
        if ( tail>=0 || skip>0 ) {
            SeekableNaoInputStream in = new SeekableNaoInputStream(
                src, firstModelBoard);
            try {
                long n = 0;
                if ( tail>=0 )
                    { n = in.size() - tail; }
                if ( skip>n )
                    { n = skip; }
                if ( n>0 )
                    { in.seek(n); }
                return in;
            } catch (IOException e) {
                in.close();
                throw e;
            }
        } else {
            // Without skip or tail a plain sequential stream is enough.
            return new NaoInputStream(src, firstModelBoard);
        }
    }

    protected
    void actionDecompressW() {
        // Every file is registered before following starts, so the stdout header logic knows from
        // the start whether it follows one file or several.
        final SetFollower sfoll = new SetFollower();
        try {
            List<FileRewriting> rews = fiset.contents();
            for ( FileRewriting rew : rews ) {
                event("Following", rew);
                sfoll.add(rew);
            }
            try {
                sfoll.follow(wait);
            } catch (IOException e) {
                failed();
                pp.print("Error: ").println(e).flush();
                // Those still followed are rolled back, so the close below commits none of them.
                for ( Follower fol : sfoll.fs ) {
                    try { fol.rew.rollback(); } catch (IOException e2) {}
                }
            }
        } finally {
            // Closing commits every follower still held, so after an interruption the data copied
            // so far is kept.
            sfoll.close();
        }
    }

    protected
    class SetFollower {
        /**
         * Followers still running; finished or failed ones are removed by step.
         */
        protected List<Follower> fs = new LinkedList<Follower>();
        /**
         * The rewrite whose output was last written to stdout. With a single file it starts as
         * that file, so no header is printed; with several it is null, so the first output gets a
         * header.
         */
        protected FileRewriting lastOut = null;
        public void add(FileRewriting rew) {
            Follower fol = new Follower(this, rew);
            if ( fs.isEmpty() )
                { lastOut = rew; }
            else
                { lastOut = null; }
            fs.add(fol);
        }
        public void close() {
            for ( Follower fol : fs ) {
                try {
                    fol.close();
                } catch (IOException e) {
                }
            }
        }
        /**
         * Fixed-rate polling: next moves forward by wait after each sleep, so a slow step shortens
         * the next pause; if a step overran the period, the schedule restarts from now.
         * Interrupting the sleep becomes an InterruptedIOException.
         */
        public void follow(long wait) throws IOException {
            long next = System.currentTimeMillis() + wait;
            while (!step()) {
                long now = System.currentTimeMillis();
                if (now<next) {
                    try {
                        Thread.sleep(next-now);
                    } catch (InterruptedException e) {
                        throw Exceptions.initCause(new InterruptedIOException(
                            e.getMessage()), e);
                    }
                    next += wait;
                } else {
                    next = now + wait;
                }
            }
        }
        /**
         * Finished followers are closed (committed) and dropped, failed ones rolled back and
         * dropped. Following ends when none remain.
         */
        public boolean step() throws IOException {
            // The iterator's remove is used so finished and failed followers leave the list while
            // it is being walked.
            for ( Iterator<Follower> it=fs.iterator(); it.hasNext(); ) {
                Follower fol = it.next();
                try {
                    if ( fol.step() ) {
                        fol.close();
                        it.remove();
                        event("Followed", fol.rew);
                    }
                } catch (IOException e) {
                    failed();
                    // A failed follower is rolled back instead of committed and drops out, while
                    // the others keep running.
                    closeIgnoringErrors(fol.in);
                    fol.rew.rollback();
                    it.remove();
                    event("Stop following", fol.rew, e);
                }
            }
            return fs.isEmpty();
        }
        /**
         * Prints the header only when output switches to another file, so consecutive chunks of
         * one file stay together.
         */
        public OutputStream getStdout(FileRewriting rew) {
            if ( lastOut!=rew ) {
                System.out.format(TAIL_HEADER_FORMAT,
                    rew.sources().iterator().next());
                lastOut = rew;
            }
            return System.out;
        }
    }

    protected
    class Follower {
        protected final SetFollower set;
        protected final FileRewriting rew;
        protected final byte[] buffer;
        protected SeekableNaoInputStream in;
        protected OutputStream out;
        /**
         * Streams are opened lazily on the first step, so a target refused without -f fails inside
         * step and only stops this follower.
         */
        public Follower(SetFollower set, FileRewriting rew) {
            this.set = set;
            this.rew = rew;
            buffer = new byte[COPY_SIZE];
            in = null;
            out = null;
        }
        /**
         * Commits what was written, deletes sources unless kept or written to stdout, and runs
         * rollback in the finally on every path.
         */
        public void close() throws IOException {
            try {
                closeIgnoringErrors(in);
                rew.commit();
                if ( !keep && !stdout )
                    { rew.deleteSources(); }
            } finally {
                rew.rollback();
            }
        }
        /**
         * A follower is done once a read returns a negative count, but with --follow it never
         * reports done, so it is only dropped on failure.
         */
        public boolean step() throws IOException {
            if ( in==null )
                { ensureStreams(); }
            int last = copyAvailable();
            return last<0 && !follow;
        }
        /**
         * Uses the same start position rule as seekedInput: max(size - tail, skip).
         */
        protected void ensureStreams() throws IOException {
            if ( !stdout ) {
                File target = rew.target();
                if ( target.exists() && !force )
                    { throw new IOException("Target `"+target+"' exists");}
                ensureTargetDirectory(target);
                out = rew.output();
            }
            in = new SeekableNaoInputStream(
                rew.sources().iterator().next(), firstModelBoard);
            long n = 0;
            if ( tail>=0 )
                { n = in.size() - tail; }
            if ( skip>n )
                { n = skip; }
            if ( n>0 )
                { in.seek(n); }
        }
        /**
         * Copies chunks until a read returns 0 or less and hands that last count to step. For
         * stdout the stream is fetched on the first chunk only, so a header is printed only when
         * data actually arrives.
         */
        protected int copyAvailable() throws IOException {
            OutputStream eout = stdout ? null : out;
            while (true) {
                int read = in.read(buffer);
                if ( read<=0 ) {
                    return read;
                }
                if ( eout==null )
                    { eout = set.getStdout(rew); }
                eout.write(buffer, 0, read);
            }
        }
    }

    /**
     * Targets take the chosen suffix in place of a decompressible extension, other decompressible
     * names that are not excluded are added as alternatives, and sources with an excluded
     * extension are filtered out.
     */
    protected
    void createCompressionFileSet() {
        createFileSet();
        fiset.targetName(Files.changeExtensionName(toDecompress, suffix)).
            addReader(reader());
        for ( String suf : toDecompress ) {
            if ( toExclude.contains(suf) )
                { continue; }
            fiset.addAlternative(
                Files.changeExtensionName(toDecompress, suf));
        }
        for ( String file : files )
            { fiset.addSourceRoot(file, Predicates.<String>not(
                extensionIn(toExclude))); }
    }

    protected
    void actionCompress() {
        if ( stdout ) {
            // With --stdout the single name is the target to create, not a source.
            if ( files.size()!=1 ) {
                pp.print("Just one file must be given"+
                    " when compressing from the stdin").flush();
                return;
            }
            compressStdin(new File(files.get(0)));
        } else {
            createCompressionFileSet();
            // Distributed compression wins over local threads; --pretend always takes the
            // single-thread path, which only explains.
            if ( discoAddress!=null && !pretend )
                { actionCompressD(); }
            else if ( threads>1 && !pretend )
                { actionCompressN(); }
            else
                { actionCompress1(); }
        }
    }

    protected
    void configureNao(NaoOutputStream out, NaoConf conf) {
        // Each file uses a single filter from its size configuration; hashers and index sizes are
        // the same for all files.
        out.setFilters(new int[] { conf.filter });
        out.setHashers(hashers);
        out.setChunkSize(conf.blockSize);
        out.setIndexSizes(indexCounts);
    }

    protected
    NaoConf naoConf(long size) {
        // confBySize is sorted in reverse, so tailMap(size) holds the limits less than or equal to
        // size, and the first of them is the largest. For example, with limits {10M, 0}, a 20M
        // file gets the 10M configuration and a 5M file gets the 0 one. The 0 entry is always
        // present, so any size of zero or more finds a configuration. An unknown size (-1) gets
        // the 0 one, as standard input does.
        return confBySize.tailMap(Math.max(size, 0)).values().iterator().next();
    }

    /**
     * The sequential path, also used for --pretend, where nothing is written.
     */
    protected
    void actionCompress1() {
        List<FileRewriting> rews = fiset.contents();
        for ( FileRewriting rew : rews ) {
            if ( pretend )
                { explain("Would compress", rew); }
            else
                { compress(rew); }
        }
    }

    protected
    void actionCompressN() {
        threaded(new Function1<FileRewriting,Runnable>() {
                public Runnable eval(final FileRewriting rew) {
                    return new Runnable() {
                        @Override public void run()
                            { compress(rew); }
                    };
                }
        });
    }

    /**
     * Writes to a temporary target and closes it before verifying, so the verifier reads a
     * complete file. The rewrite is only committed, and the sources deleted, once verification
     * passes.
     */
    protected
    void compress(FileRewriting rew) {
        event("Compressing", rew);
        NaoOutputStream out = null;
        try {
            try {
                checkCompressionTarget(rew);
                checkSourceCardinality(rew);
                ensureTargetDirectory(rew.target());
                // The source size picks the configuration; naoConf explains the selection by size
                // limit.
                NaoConf nc = naoConf(rew.sourceSize());
                out = new NaoOutputStream(
                    rew.temporalTarget(), false, nc.modelBoard);
                configureNao(out, nc);
                Verifier verifier = newVerifier();
                Streams.copy(COPY_SIZE, verifier.collect(rew.input()), out);
                out.close();
                // Cleared after closing so the finally does not close the stream a second time.
                out = null;
                verifier.verify(nc.modelBoard, rew);
                rew.commit();
                if ( !keep ) {
                    rew.deleteSources();
                }
                event("Compressed"+verifier.label(), rew);
            } finally {
                closeIgnoringErrors(out);
                rew.rollback();
            }
        } catch (Throwable e) {
            // Unlike decompression, a compression failure also prints the full stack trace before
            // the event.
            e.printStackTrace(System.err);
            failed();
            event("Failed while compressing", rew, e);
        }
    }

    /**
     * Compresses standard input into one file named from the given name with its extension
     * replaced by the suffix. Size limits cannot be applied, so the size-0 configuration is used.
     */
    protected
    void compressStdin(File outfile0) {
        File outfile = outfile0;
        try {
            NaoOutputStream out = null;
            try {
                outfile = Files.changeExtension(toDecompress, suffix, outfile0);
                event("Compressing stdin to", outfile);
                // An existing target is allowed with -f (overwrite) or -A (append).
                if ( outfile.exists() && !force && !append )
                    { throw new IOException("Target `"+outfile+"' exists"); }
                NaoConf nc = naoConf(0);
                Verifier verifier = newVerifier();
                // The hash is checked over the whole file, so an append hashes the data already
                // there first.
                if ( append && outfile.length()>0 && verifier instanceof HashVerifier ) {
                    InputStream old = verifier.collect(
                        new NaoInputStream(outfile, nc.modelBoard));
                    try {
                        Streams.consumeAll(old);
                    } finally {
                        old.close();
                    }
                }
                // The append flag goes to the stream, so with -A new blocks follow the existing
                // data.
                out = new NaoOutputStream(
                    outfile, append, nc.modelBoard);
                configureNao(out, nc);
                InputStream in = verifier.collect(System.in);
                // With -F each chunk read is flushed at once, so a reader following the file sees
                // data as soon as it arrives.
                if ( flush )
                    { copyFlush(COPY_SIZE, in, out); }
                else
                    { Streams.copy(COPY_SIZE, in, out); }
                out.close();
                out = null;
                verifier.verify(nc.modelBoard, outfile);
                event("Compressed"+verifier.label(), outfile);
            } finally {
                closeIgnoringErrors(out);
            }
        } catch (Throwable e) {
            failed();
            event("Failed while compressing", outfile, e);
        }
    }

    protected
    void copyFlush(int bufferSize, InputStream in, OutputStream out)
        throws IOException {
        // Stops at the first read of 0 or less, so a stream returning 0 ends the copy too.
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int read = in.read(buffer);
            if ( read<=0 )
                { return; }
            else
                {
                    out.write(buffer, 0, read);
                    out.flush();
                }
        }
    }

    /**
     * Largest files go first so they are started early. The distributor runs max(1, threads) local
     * scheduling threads, and on any exit its threads are interrupted and the bridge is asked to
     * stop.
     */
    protected
    void actionCompressD() {
        CompressorBridge disco = null;
        Distributor dist = null;
        try {
            disco = new CompressorBridge(discoAddress);
            disco.setOverwork(extraAmend);
            disco.start();
            List<FileRewriting> rews = fiset.contents();
            Collections.sort(rews, bySourceSize());
            dist = new Distributor(disco, rews);
            dist.start(Math.max(1, threads));
            dist.join();
        } catch (Exception e) {
            failed();
            pp.print("Error: ").println(e).flush();
        } finally {
            if ( dist!=null ) {
                try { dist.close(); } catch (Exception e) {}
            }
            if ( disco!=null )
                { disco.shouldStop(); }
        }
    }

    /**
     * Declaration order is the ranking Task.compareTo uses: HOT (results waiting) first, then
     * ALIVE, EOS, and ATTENDED (held by a thread) last.
     */
    protected
    enum State { HOT, ALIVE, EOS, ATTENDED };

    /**
     * Feeds blocks of several files to the remote compressor and writes the results back in order.
     * The task queue, the counters and every state change are guarded by lock, and callbacks from
     * the bridge wake the scheduling threads through it.
     */
    protected
    class Distributor implements Runnable {
        protected final CompressorBridge disco;
        /**
         * Maximum number of files in flight, recomputed whenever the remote thread count changes.
         */
        protected int taskLimit;

        protected final List<FileRewriting> rews;
        protected final Iterator<FileRewriting> rewit;

        protected Thread[] threads;

        protected final Object lock;
        protected final KeyedQueue<Long,Task> tasks;
        /**
         * Blocks sent and not yet answered, across all tasks; tasks publish their changes in
         * batches through updateCallbacks.
         */
        protected int awaitingCallbacks;
        protected long nextTask;
        protected long nextCallback;

        /**
         * The listener is set before the first taskLimit call, so a change in remote threads
         * always refreshes the limit and wakes waiting threads.
         */
        public Distributor(CompressorBridge disco, List<FileRewriting> rews) {
            this.disco = disco;
            this.rews = rews;
            this.rewit = rews.iterator();

            threads = null;

            lock = new Object();
            tasks = new KeyedHeapQueue<Long,Task>(
                TASK_ID, Comparators.<Long>comparable());
            awaitingCallbacks = 0;
            nextCallback = 0;
            nextTask = 0;

            disco.setThreadsChangeListener(new Runnable() {
                    public void run() { threadsChanged(); }
            });
            taskLimit();
        }

        protected void threadsChanged() {
            synchronized (lock) {
                taskLimit();
                lock.notifyAll();
            }
        }

        protected void taskLimit() {
            // Example: 4 remote threads with the default 1.5 factor give a limit of 6.
            taskLimit = Amending.round2int(extraAmend, disco.getThreads());
        }

        /**
         * Each thread runs run() and ends when getTask returns null; the names carry their index.
         */
        public void start(int n) {
            threads = new Thread[n];
            for ( int i=0; i<n; i++ ) {
                threads[i] = new Thread(this, "NaoDistributor-"+i);
                threads[i].start();
            }
        }
        public void join() throws InterruptedException {
            for ( Thread t : threads )
                { t.join(); }
        }
        public void close() throws IOException {
            for ( int i=0; i<threads.length; i++ )
                { threads[i].interrupt(); }
        }

        /**
         * Loops until getTask reports nothing is left; an interrupt, as sent by close, is handled
         * as that same end. perform runs outside the lock, which is why the task is marked
         * ATTENDED first.
         */
        public void run() {
            while (true) {
                KeyedQueue.Handler<Long,Task> htask;
                try {
                    htask = getTask();
                } catch (InterruptedException e) {
                    htask = null;
                }
                if ( htask==null )
                    { return; }
                htask.getValue().perform();
                updateTask(htask);
            }
        }
        /**
         * Picks work under the lock, in order: the head task if it is HOT; a new task for the next
         * file while fewer tasks than the limit exist; the head task again if it is not at end of
         * input or attended and both task and callback counts are below the limit; otherwise null
         * once no tasks or files remain, or wait.
         */
        protected KeyedQueue.Handler<Long,Task> getTask()
            throws InterruptedException {
            KeyedQueue.Handler<Long,Task> htask;
            Task task;
            synchronized (lock) {
                while (true) {
                    htask = null;
                    task = null;
                    int n = tasks.size();
                    if ( n>0 ) {
                        htask = tasks.peekRef();
                        task = htask.getValue();
                        if ( task.state()==State.HOT )
                            { break; }
                    }
                    if ( taskLimit>n && rewit.hasNext() ) {
                        htask = newTask(rewit.next());
                        task = htask.getValue();
                        break;
                    }
                    if ( 0<n && n<taskLimit &&
                            taskLimit>awaitingCallbacks &&
                            task.state().compareTo(State.ALIVE)<=0 )
                        { break; }
                    // The notifyAll wakes the other scheduling threads so they also see that
                    // nothing remains and stop.
                    if ( n==0 && !rewit.hasNext() ) {
                        lock.notifyAll();
                        break;
                    }
                    lock.wait();
                }
                // The chosen task is marked ATTENDED so no other thread takes it until updateTask,
                // and update lets the queue see the new state.
                if ( htask!=null ) {
                    task.attending();
                    htask.update();
                }
            }
            return htask;
        }
        /**
         * An ended task leaves the queue; otherwise attended() picks its next state from what
         * happened while it was held.
         */
        protected void updateTask(KeyedQueue.Handler<Long,Task> htask) {
            synchronized (lock) {
                if ( htask.getValue().hasEnded() ) {
                    htask.remove();
                } else {
                    htask.getValue().attended();
                    htask.update();
                }
            }
        }
        /**
         * Ids grow with each file, in the order of the sorted rewrite list.
         */
        protected KeyedQueue.Handler<Long,Task> newTask(FileRewriting rew) {
            return tasks.addRef(new Task(nextTask++, rew));
        }
        /**
         * Only the counter needs the lock; the callback itself is built outside it.
         */
        protected Callback newCallback(Task task, byte[] ubs) {
            long id;
            synchronized (lock)
                { id = nextCallback++; }
            return new Callback(id, task, ubs);
        }
        /**
         * Runs on the bridge's thread. The task becomes HOT, or its next state does if a thread
         * holds it, and one waiting scheduler is woken. The task may already have left the queue,
         * hence the null check.
         */
        protected void calledback(Callback cb) {
            synchronized (lock) {
                cb.task.calledback(cb);
                KeyedQueue.Handler<Long,Task> htask =
                    tasks.elementRef(cb.task.id);
                if ( htask!=null )
                    { htask.update(); }
                lock.notify();
            }
        }
        /**
         * Moves the shared count of awaited callbacks by a task's net change and wakes one waiter,
         * since the count is one of getTask's conditions.
         */
        protected void updateCallbacks(int n) {
            synchronized (lock) {
                awaitingCallbacks += n;
                lock.notify();
            }
        }

        protected
        class Task implements Comparable<Task> {
            protected final long id;
            protected final FileRewriting rew;
            protected boolean closed;
            protected Verifier verifier;
            protected InputStream in;
            protected boolean eos;
            protected NaoConf nc;
            protected Compression.Configuration<? extends Compression> conf;
            protected NaoOutputStream out;
            /**
             * Net change in this task's outstanding callbacks since it was last published with
             * updateCallbacks.
             */
            protected int cbDelta;
            /**
             * Sent blocks in submission order; output has to follow this order, which is why
             * unload stops at the first one without a result.
             */
            protected List<Callback> sentCBs;
            /**
             * State before the current attendance; submit reads it to tell a wake-up caused by
             * results from a plain feeding turn.
             */
            protected State prevState;
            protected State state;
            protected State nextState;
            public Task(long id, FileRewriting rew) {
                this.id = id;
                this.rew = rew;
                this.closed = false;
                this.verifier = null;
                this.in = null;
                this.eos = false;
                this.nc = null;
                this.conf = null;
                this.out = null;
                this.cbDelta = 0;
                this.sentCBs = new LinkedList<Callback>();
                // A new task starts as ALIVE, so getTask can feed it once it holds the queue's
                // head.
                this.state = this.nextState = this.prevState = State.ALIVE;
            }
            /**
             * Ranks by state first; among non-attended tasks of the same state, fewer outstanding
             * blocks come first.
             */
            public int compareTo(Task other) {
                int n = state.compareTo(other.state);
                if ( n!=0 )
                    { return n; }
                if ( state==State.ATTENDED )
                    { return 0; }
                else
                    { return Comparations.cmp(
                        sentCBs.size(), other.sentCBs.size()); }
            }
            public State state() { return state; }
            /**
             * nextState starts as ALIVE and is raised to HOT by any callback that arrives while
             * the task is held.
             */
            public void attending() {
                prevState = state;
                state = State.ATTENDED;
                nextState = State.ALIVE;
            }
            public void attended() {
                // A callback during attendance wins and makes the task HOT; otherwise it goes back
                // to ALIVE, or to EOS once its input is exhausted.
                state = nextState==State.HOT || !eos ? nextState : State.EOS;
            }
            @Override
            public String toString() {
                return "Task[id: "+ id +
                    ", target: "+ rew.target() +
                    ", state: "+ state +
                    ", next state: "+ nextState +
                    ", callbacks: "+ sentCBs.size() +
                    "]";
            }
            public void calledback(Callback cb) {
                // A remote error is stored in the tool's error field as well; unload later raises
                // it for this task.
                if ( cb.error!=null )
                    { error = cb.error; }
                if ( state!=State.ATTENDED )
                    { state = State.HOT; }
                else
                    { nextState = State.HOT; }
            }
            /**
             * Done when closed, or when input is exhausted and every sent block has been written.
             */
            public boolean hasEnded()
                { return closed || eos && sentCBs.isEmpty(); }
            /**
             * One turn: open on first use, write finished results in order, send new blocks,
             * publish the callback count change, and close once everything is written. An I/O
             * failure marks the run as failed and abandons only this file.
             */
            public void perform() {
                try {
                    if ( closed )
                        { return; }
                    if ( out==null )
                        { open(); }
                    unload();
                    submit();
                    updateCallbacks(cbDelta);
                    cbDelta = 0;
                    if ( hasEnded() )
                        { close(); }
                } catch (IOException e) {
                    failed();
                    close(e);
                }
            }
            protected void open() throws IOException {
                event("Compressing", rew);
                checkCompressionTarget(rew);
                checkSourceCardinality(rew);
                ensureTargetDirectory(rew.target());
                verifier = newVerifier();
                in = verifier.collect(rew.input());
                nc = naoConf(rew.sourceSize());
                // The remote compressor gets the filter's configuration from the board chosen for
                // this file's size.
                conf = nc.modelBoard.getFilter(nc.filter).configuration();
                out = new NaoOutputStream(
                    rew.temporalTarget(), false, nc.modelBoard);
                configureNao(out, nc);
            }
            /**
             * Marks the task closed before anything that can throw, so hasEnded stays true even if
             * verification fails and perform's close(e) runs.
             */
            protected void close() throws IOException {
                try {
                    closed = true;
                    out.close();
                    out = null;
                    verifier.verify(nc.modelBoard, rew);
                    rew.commit();
                    if ( !keep ) {
                        rew.deleteSources();
                    }
                    event("Compressed"+verifier.label(), rew);
                } finally {
                    closeIgnoringErrors(out);
                    rew.rollback();
                }
            }
            /**
             * Removes from the shared count the callbacks of this task that had already been
             * published: cbDelta - sentCBs.size(). Example: 3 blocks outstanding, 2 of them sent
             * this turn and not yet counted, so the shared count drops by 1.
             */
            protected void close(Throwable error) {
                updateCallbacks(cbDelta - sentCBs.size());
                sentCBs.clear();
                closed = true;
                event("Failed while compressing", rew, error);
                closeIgnoringErrors(out);
                try { rew.rollback(); } catch (IOException e) {}
            }
            /**
             * Walks the sent blocks in order and hands each finished pair of uncompressed and
             * compressed bytes to out.suppose. It stops at the first block still in flight and
             * throws as soon as a block reports an error.
             */
            protected void unload() throws IOException {
                for ( Iterator<Callback> it=sentCBs.iterator();
                        it.hasNext(); ) {
                    Callback cb = it.next();
                    if ( cb.error!=null )
                        { throw Exceptions.initCause(
                            new IOException(), cb.error); }
                    if ( cb.cbs==null )
                        { break; }
                    out.suppose(
                        cb.ubs, 0, cb.ubs.length,
                        cb.cbs, 0, cb.cbs.length);
                    it.remove();
                    cbDelta--;
                }
            }
            /**
             * Sends blocks until cbDelta reaches the limit: 0 after a HOT wake-up, so exactly the
             * k blocks just written are replaced; 1 otherwise, so k + 1 are sent and a new task
             * starts with one block.
             */
            protected void submit() throws IOException {
                for (int limit=(prevState==State.HOT?0:1); cbDelta<limit;) {
                    byte[] ubs = new byte[nc.blockSize];
                    int n = Streams.readFully(in, ubs);
                    // A read of 0 or less marks end of input; hasEnded then waits for the blocks
                    // still outstanding.
                    if ( n<=0 ) {
                        eos = true;
                        break;
                    }
                    Callback cb = newCallback(this, XArray.adjust(ubs, n));
                    sentCBs.add(cb);
                    cbDelta++;
                    disco.compress(conf, cb.ubs, cb);
                }
            }
        }

        /**
         * Receives results from the bridge on its own threads; cbs and error are volatile because
         * they are written there and read by the scheduling threads in unload.
         */
        protected
        class Callback implements Compressor.Callback {
            protected final long id;
            protected final Task task;
            protected final byte[] ubs;
            protected volatile byte[] cbs;
            protected volatile Throwable error;
            public Callback(long id, Task task, byte[] ubs) {
                this.id = id;
                this.task = task;
                this.ubs = ubs;
                this.cbs = null;
                this.error = null;
            }
            public String id() { return Long.toString(id); }
            public void error(Throwable error) {
                this.error = error;
                calledback(this);
            }
            public void compressed(byte[] data) {
                cbs = data;
                calledback(this);
            }
            @Override
            public String toString() {
                // Shows "1" once a result or an error has arrived, "0" while it is pending.
                return cbs==null && error==null ? "0" : "1";
            }
        }
    }

    /**
     * collect wraps the source stream before compression so the verifier can see the original
     * data; verify then checks the finished output, either a rewrite's temporary target or a plain
     * file for stdin.
     */
    protected
    interface Verifier {
        String label();
        InputStream collect(InputStream in);
        void verify(ModelBoard modelBoard, FileRewriting rew)
            throws IOException;
        void verify(ModelBoard modelBoard, File out) throws IOException;
    }

    /**
     * Stdin cannot be read twice, so a reread comparison is replaced by hashing there; a failed
     * instantiation becomes an IOException for the current file.
     */
    protected Verifier newVerifier() throws IOException {
        try {
            return (stdout && verifierClazz==RereadVerifier.class ?
                HashVerifier.class : verifierClazz
                ).newInstance();
        } catch (InstantiationException e) {
            throw Exceptions.initCause(new IOException(
                "Cannot perform verification: "+e.getMessage()), e);
        } catch (IllegalAccessException e) {
            throw Exceptions.initCause(new IOException(
                "Cannot perform verification: "+e.getMessage()), e);
        }
    }

    /**
     * The default: no checking, and an empty label in the "Compressed" event.
     */
    protected static
    class AbsentVerifier implements Verifier {
        public String label() { return ""; }
        public InputStream collect(InputStream in) { return in; }
        public void verify(ModelBoard modelBoard, FileRewriting rew) {  }
        public void verify(ModelBoard modelBoard, File out) { }
    }

    /**
     * Opens the source again through the rewrite and compares it with the decompressed temporary
     * target; a non-negative position from Streams.cmp is reported as the point where they differ.
     */
    protected static
    class RereadVerifier implements Verifier {
        public String label() { return " and data-verified";  }
        public InputStream collect(InputStream in) { return in; }
        public void verify(ModelBoard modelBoard, FileRewriting rew)
            throws IOException {
            InputStream nao = new NaoInputStream(
                rew.temporalTarget(), modelBoard);
            try {
                long pos = Streams.cmp(rew.input(), nao);
                if ( pos>=0 ) {
                    throw new IOException("Compressed file differs from"+
                        " original file at position "+pos);
                }
            } finally {
                nao.close();
            }
        }
        public void verify(ModelBoard modelBoard, File out) throws IOException {
            throw new IOException(
                "Illegal verification method when compressing stdin");
        }
    }

    /**
     * Digests the source as compression reads it through collect, then digests the decompressed
     * output and compares the two SHA-1 values. The digest is reset in between, so an instance
     * serves one file only.
     */
    protected static
    class HashVerifier implements Verifier {
        protected final MessageDigest md;
        public HashVerifier() throws NoSuchAlgorithmException {
            md = MessageDigest.getInstance("SHA-1");
        }
        public String label() { return " and sha1-verified";  }
        public InputStream collect(InputStream in) {
            return new DigestInputStream(in, md);
        }
        public void verify(ModelBoard modelBoard, FileRewriting rew)
            throws IOException {
            verify(modelBoard, rew.temporalTarget());
        }
        public void verify(ModelBoard modelBoard, File out) throws IOException {
            // Taking the digest here captures everything read during compression, including the
            // existing data hashed first when appending.
            byte[] original = md.digest();
            md.reset();
            NaoInputStream nao = new NaoInputStream(out, modelBoard);
            try {
                XMessageDigest.update(md, nao);
            } finally {
                nao.close();
            }
            byte[] current = md.digest();
            if (!Structural.equals(original, current))
                { throw new IOException(
                    "Compressed file hash (" +
                    Structural.toHexString(current) + ") differs" +
                    " from the original data hash (" +
                    Structural.toHexString(original) + ")"); }
        }
    }

    /**
     * Decompresses the whole output and discards it, so any error raised while reading it fails
     * the verification.
     */
    protected static
    class CRCVerifier implements Verifier {
        public String label() { return " and crc-verified"; }
        public InputStream collect(InputStream in) { return in; }
        public void verify(ModelBoard modelBoard, FileRewriting rew)
            throws IOException {
            verify(modelBoard, rew.temporalTarget());
        }
        public void verify(ModelBoard modelBoard, File out)
            throws IOException {
            NaoInputStream in = new NaoInputStream(out, modelBoard);
            try {
                Streams.consumeAll(in);
            } finally {
                in.close();
            }
        }
    }

    // Util

    protected
    void checkCompressionTarget(FileRewriting rew) throws IOException {
        // The target may already exist when it is one of the sources, as when a .nao file is
        // recompressed in place.
        File target = rew.target();
        if ( target.exists() && !force &&
                !rew.sources().contains(target) )
            { throw new IOException("Target `"+target+"' exists"); }
    }

    protected
    void checkSourceCardinality(FileRewriting rew) throws IOException {
        // Several sources mapping to one target are only allowed with -j.
        if ( rew.sources().size()>1 && !join )
            { throw new IOException("More than 1 source for the same target");}
    }

    protected
    void ensureTargetDirectory(File target) {
        // Creates missing parent directories; a target with no parent is left alone.
        if ( target.getParentFile()!=null )
            { target.getParentFile().mkdirs(); }
    }

    /**
     * A single source goes on the same line; several are listed one per line below the label.
     */
    protected
    void explain(String what, FileRewriting rew) {
        pp.print(what).print(':').indent().indent();
        pp.print(rew.sources().size()>1 ? '\n' : ' ');
        for ( File src : rew.sources() )
            { pp.print(src).println(); }
        pp.outdent().print("to: ").println(rew.target()).outdent().flush();
    }

    /**
     * Progress events only show in verbose mode; the variants that take an error always print.
     */
    protected
    void event(String label, FileRewriting rew) {
        if (verbosity==Verbosity.VERBOSE)
            { synchronized (pp) { explain(label, rew); } }
    }

    protected
    void event(String label, FileRewriting rew, Throwable error) {
        synchronized (pp) {
            explain(label, rew);
            pp.indent().print("reason: ").println(error.getMessage());
            if (verbosity==Verbosity.VERBOSE)
                { pp.flush(); }
            pp.outdent().flush();
        }
    }

    protected
    void explain(String what, File out) {
        pp.print(what).print(": ").print(out).println().flush();
    }

    protected
    void event(String label, File out) {
        if (verbosity==Verbosity.VERBOSE)
            { synchronized (pp) { explain(label, out); } }
    }

    protected
    void event(String label, File out, Throwable error) {
        synchronized (pp) {
            explain(label, out);
            pp.indent().print("reason: ").println(error.getMessage());
            if (verbosity==Verbosity.VERBOSE)
                { pp.println(error); }
            pp.outdent().flush();
        }
    }

    /**
     * Splits on commas and swallows spaces around them: "crc32 , adler" gives {"crc32", "adler"};
     * spaces at the ends are left for nonEmpty to trim.
     */
    protected static
    String[] byCommas(String str) {
        return str.split("\\s*,\\s*");
    }

    /**
     * Compacts the array in place and returns how many entries are used. Example: {"a", "", " b"}
     * becomes {"a", "b", " b"} with 2, and entries past that count are leftovers.
     */
    protected static
    int nonEmpty(String[] ss) {
        int j = 0;
        for ( int i=0; i<ss.length; i++ ) {
            if ( ss[i]!=null ) {
                String t = ss[i].trim();
                if ( t.length()!=0 )
                    { ss[j++] = t; }
            }
        }
        return j;
    }

    /**
     * A file with the custom suffix is read as nao. Extensions not enabled with -u give null, so
     * those files are not decompressed first.
     */
    protected
    Function1<String,Archive1> reader() {
        return new Function1<String,Archive1>() {
            public Archive1 eval(String name) {
                String ext = Files.extensionName(name);
                if ( suffix.equals(ext) )
                    { ext = "nao"; }
                return toDecompress.contains(ext) ? decompressors.get(ext) : null;
            }
        };
    }

    /**
     * Alternative name for a missing source: "log" is also tried as "log.nao".
     */
    protected
    Function1<String,String> tryAddingExtension(String suffix) {
        final String ext = "." + suffix;
        return new Function1<String,String>() {
            public String eval(String name) { return name + ext; }
        };
    }

    protected
    Predicate1<String> hasExtension(String suffix) {
        final String ext = "." + suffix;
        return new Predicate1<String>() {
            public boolean accept(String name) { return name.endsWith(ext); }
        };
    }

    /**
     * Compares the extension as Files.extensionName returns it, without a leading dot, so it is
     * checked against set entries like "gz".
     */
    protected
    Predicate1<String> extensionIn(final Set<String> suffixes) {
        return new Predicate1<String>() {
            public boolean accept(String name) {
                return suffixes.contains(Files.extensionName(name));
            }
        };
    }

    /**
     * Largest source first, so long jobs start early and do not finish last on a single thread.
     */
    protected
    Comparator<FileRewriting> bySourceSize() {
        return Comparators.reverse(Comparators.by(
            Comparators.<Long>comparable(), FileRewriting.SOURCE_SIZE));
    }

    /**
     * Runs one job per rewrite on a pool of exactly threads threads, largest first. It waits in
     * 60-second steps until all jobs finish, and an interrupt only ends the wait, not the jobs.
     */
    protected
    void threaded(Function1<FileRewriting,Runnable> builder) {
        List<FileRewriting> rews = fiset.contents();
        Collections.sort(rews, bySourceSize());
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        for ( FileRewriting rew : rews )
            { exec.execute(builder.eval(rew)); }
        exec.shutdown();
        try {
            while (!exec.awaitTermination(60, TimeUnit.SECONDS)) {}
        } catch (InterruptedException e) {}
    }

    protected
    void closeIgnoringErrors(InputStream in) {
        if ( in!=null ) {
            // Close failures are swallowed because these calls run in cleanup paths where a real
            // error is already being handled.
            try { in.close(); } catch (Throwable e) {}
        }
    }

    protected
    void closeIgnoringErrors(OutputStream out) {
        if ( out!=null ) {
            try { out.close(); } catch (Throwable e) {}
        }
    }

    protected
    void deleteIgnoringErrors(File file) {
        if ( file!=null ) {
            try { file.delete(); } catch (Throwable e) {}
        }
    }
}
