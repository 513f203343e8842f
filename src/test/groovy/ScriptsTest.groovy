/*
 * Integration tests that run the project's command-line tools as child JVMs on the test classpath,
 * with the exchange stub script standing in for the recovery server and the multicast feed.
 * Recovery tests start the stub on a free loopback port, wait for its listening line, and then run
 * a client for a sequence range. They compare each output line reduced to its message type and
 * sequence number. Multicast tests run dumpFastQuote and the stub inside a private network
 * namespace, so datagrams loop back on lo.
 */
import static java.util.concurrent.TimeUnit.SECONDS

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ScriptsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static final String JAVA = "${System.getProperty('java.home')}/bin/java -cp ${System.getProperty('java.class.path')}"
    static final String STUB = 'groovy.ui.GroovyMain stubs/ExchangeStub.groovy'

    // Runs a shell command with stdout to a file, killing it if it does not end in time
    File run(String command) {
        def out = tmp.newFile()
        def process = new ProcessBuilder('sh', '-c', command).redirectOutput(out).start()
        try {
            // waitFor returns false on timeout, which fails the assert, and the finally still
            // kills the child.
            assert process.waitFor(60, SECONDS)
        } finally {
            process.destroyForcibly()
        }
        out
    }

    List<String> dump(File fast) {
        run("$JAVA com.fenvetro.fast.decoder.DumpPrinter $fast").readLines()
    }

    List<String> types(List<String> lines) {
        // "MessageType=W,MsgSeqNum=1182" becomes "W1182"; a line without the pattern throws.
        lines.collect { (it =~ /MessageType=(.),MsgSeqNum=(\d+)/).with { it[0][1] + it[0][2] } }
    }

    def withRecoveryServer(Closure test) {
        // The port is found by binding port 0 and closing that socket, so the stub can bind it.
        def port = new ServerSocket(0).withCloseable { it.localPort }
        def server = new ProcessBuilder(*"$JAVA $STUB recovery stubs/feed.txt $port".split(' ')).start()
        try {
            // Blocks until the stub prints its first line, so the client connects only once the
            // stub is listening.
            assert server.inputStream.newReader().readLine().contains("listening on 127.0.0.1:$port")
            test(port)
        } finally {
            server.destroyForcibly()
        }
    }

    @Test
    void recoveryRawBytesDecodeToRange() {
        withRecoveryServer { port ->
            def fast = run("$JAVA TestRecovery 127.0.0.1 $port 1182 1183")
            // The stub's Logon reply is 'A1', the requested range comes next, and its Logout is
            // '52'.
            assert types(dump(fast)) == ['A1', 'W1182', 'X1183', '52']
        }
    }

    @Test
    void recoveryDecodePrintsRange() {
        withRecoveryServer { port ->
            def lines = run("$JAVA TestRecoveryDecode 127.0.0.1 $port 1180 1181").readLines()
            assert types(lines) == ['A1', 'd1180', '01181', '52']
            assert lines[1].startsWith('SecurityDefinition:templateId=5,MessageType=d,')
        }
    }

    // Runs dumpFastQuote and the multicast stand-in in a private network namespace
    String multicast(String arguments) {
        // The until loop holds the stub back until dumpFastQuote has joined the group, and $!
        // kills dumpFastQuote afterwards.
        run("""unshare -n sh -c '
            ip link set lo up; ip link set lo multicast on; ip route add 224.0.0.0/4 dev lo
            $JAVA dumpFastQuote $arguments &
            until ip maddr show dev lo | grep -q 239.1.2.3; do sleep 0.1; done
            $JAVA $STUB multicast stubs/feed.txt 239.1.2.3 30001
            sleep 1; kill \$!'""").text
    }

    @Test
    void dumpFastQuoteRaw() {
        def fast = tmp.newFile()
        multicast("239.1.2.3 30001 $fast")
        // The captured multicast bytes must equal the same feed written straight to a file.
        assert dump(fast) == dump(run("$JAVA $STUB file stubs/feed.txt /dev/stdout"))
        assert dump(fast).size() == 7
    }

    @Test
    void dumpFastQuoteDecoded() {
        def lines = multicast('-d 239.1.2.3 30001').readLines()
        assert types(lines) == ['d1180', '01181', 'W1182', 'X1183', 'X1184', 'X1185', '41186']
    }
}
