/*
 * Stand-in for the exchange, a host these machines lack: its multicast market-data feed and its
 * TCP recovery server. It reads a text feed, one FAST message a line: the template name, its
 * name=value fields, then each MDEntries entry after ' | '; lines starting with # are skipped.
 * Messages are encoded with OpenFAST and the project's TemplateStore.
 *
 *   file feed output_file        writes the encoded feed to a file
 *   multicast feed group port    sends each message of the feed to the group as one datagram
 *   recovery feed port           listens on loopback; answers a FIX Logon with a FAST 'A', a
 *                                MarketDataRequest with the feed's messages from ApplBeginSeqNo
 *                                to ApplEndSeqNo and a FAST '5', and closes on the client's Logout
 */
import com.fenvetro.fast.openfast.TemplateStore
import org.openfast.GroupValue
import org.openfast.Message
import org.openfast.MessageOutputStream
import org.openfast.SequenceValue

if (args.length < 3) {
    println 'Usage ExchangeStub file feed output_file | multicast feed group port | recovery feed port'
    return
}
registry = new TemplateStore().templateRegistry

def setFields(GroupValue group, String fields) {
    fields.trim().split(/\s+/).each { field ->
        def (name, value) = field.split('=', 2)
        group.setFieldValue(name, value)
    }
}

// Builds the message of one feed line
Message parse(String line) {
    def parts = line.split(/ \| /)
    def msg = new Message(registry.get(parts[0].trim().split(/\s+/)[0]))
    setFields(msg, parts[0].trim().replaceFirst(/^\S+/, ''))
    if (parts.length > 1) {
        def sequence = msg.group.getSequence('MDEntries')
        def entries = new SequenceValue(sequence)
        parts.drop(1).each { entry ->
            def group = new GroupValue(sequence.group)
            setFields(group, entry)
            entries.add(group)
        }
        msg.setFieldValue('MDEntries', entries)
    }
    msg
}

MessageOutputStream encoder(OutputStream os) {
    def out = new MessageOutputStream(os)
    out.templateRegistry = registry
    out
}

// Reads one FIX message as tag to value, or null when the stream ends
Map<String, String> readFix(InputStream input) {
    def fields = [:]
    def field = new StringBuilder()
    int sum = 0
    int b
    while ((b = input.read()) != -1) {
        if (b != 1) {
            field.append((char) b)
            continue
        }
        def (tag, value) = field.toString().split('=', 2)
        if (tag == '10') {
            if (sum % 256 != (value as int))
                throw new IOException("Wrong CheckSum $value")
            return fields
        }
        fields[tag] = value
        sum += field.chars().sum() + 1
        field.setLength(0)
    }
    null
}

def serve(Socket socket, List<Message> feed) {
    def out = encoder(socket.outputStream)
    int seqNo = 0
    Map<String, String> fix
    while ((fix = readFix(socket.inputStream)) != null) {
        switch (fix['35']) {
        case 'A':
            out.writeMessage(parse("Logon MessageType=A MsgSeqNum=${++seqNo} SendingTime=${System.currentTimeMillis()}"))
            break
        case 'V':
            def range = (fix['1182'] as int)..(fix['1183'] as int)
            feed.findAll { it.getInt('MsgSeqNum') in range }.each { out.writeMessage(it) }
            out.writeMessage(parse("Logout MessageType=5 MsgSeqNum=${++seqNo} SendingTime=${System.currentTimeMillis()}"))
            break
        case '5':
            return
        }
    }
}

def feed = new File(args[1]).readLines().findAll { it.trim() && !it.startsWith('#') }.collect { parse(it) }
switch (args[0]) {
case 'file':
    def out = encoder(new FileOutputStream(args[2]))
    feed.each { out.writeMessage(it) }
    out.close()
    break
case 'multicast':
    def bytes = new ByteArrayOutputStream()
    def out = encoder(bytes)
    def socket = new DatagramSocket()
    feed.each {
        bytes.reset()
        out.writeMessage(it)
        socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName(args[2]), args[3] as int))
        sleep 10
    }
    break
case 'recovery':
    def server = new ServerSocket(args[2] as int, 50, InetAddress.loopbackAddress)
    println "Recovery server listening on ${server.inetAddress.hostAddress}:${server.localPort}"
    while (true)
        server.accept().withCloseable { socket ->
            try {
                serve(socket, feed)
            } catch (IOException e) {
                println e.message
            }
        }
}
