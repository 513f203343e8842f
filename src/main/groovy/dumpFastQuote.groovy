/*
 * Joins a multicast group and copies everything received to standard output or a file. With the
 * leading -d flag, the stream is decoded as FAST messages through OpenFastInput, and each message
 * is printed as its group name, a colon and its DumpPrinter dump. Without the flag, the raw bytes
 * are copied unchanged.
 */
import com.fenvetro.fast.client.fast.multicast.MulticastClientInputStream
import com.fenvetro.fast.client.openfast.OpenFastInput
import com.fenvetro.fast.decoder.DumpPrinter

Boolean needDecode = args.length > 0 && args[0] == "-d"
// The -d flag shifts group and port one place right, so decoding needs three arguments where raw
// mode needs two.
if (args.length < 2 || (needDecode && args.length < 3)) {
    println("Usage dumpSocket.bat [-d] group port [output_file]")
    return
}
Integer index = needDecode ? 1 : 0
String host = args[index]
Integer port = Integer.parseInt(args[index + 1])
String outputFile = args.length > index + 2 ? args[index + 2] : null
InetAddress group = InetAddress.getByName(host)
def socket = new MulticastSocket(port)
socket.joinGroup(group)
def output = new PrintStream(outputFile == null ? System.out : new FileOutputStream(outputFile))
def input = new MulticastClientInputStream(socket)
if (needDecode) {
    def fastInput = new OpenFastInput("input", input)
    while (true) {
        fastMsg = fastInput.readMessage()
        // A null message ends decoding.
        if (fastMsg == null)
            break
        // Check MessageType
        msgType = fastMsg.getString("MessageType").charAt(0)
        // Just use standard DumpPrinter with StringBuilder
        result = new StringBuilder(fastMsg.getGroup().getName())
                        .append(":")
        DumpPrinter.dumpGroup(fastMsg, result)
        output.println(result)
    }
} else {
    byte[] buf = new byte[4096]
    len = 0
    // A read result of -1 means end of stream and stops the loop, while a zero count writes
    // nothing.
    while (len != -1) {
        len = input.read(buf)
        if (len > 0)
            output.write(buf, 0, len) // Copy transparently to output
    }
}
