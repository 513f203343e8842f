/*
 * Connects to a host over TCP, sends a FIX logon and decodes the FAST-encoded reply, printing each
 * decoded message as its group name, a colon and a dump of its fields. If the reply's message type
 * is 'A', it requests the command-line sequence range and prints every further message until
 * reading returns null. All outgoing FIX messages pass through sendFix.
 */
import com.fenvetro.fix.FixMessage
import com.fenvetro.fix.FixMessageType
import com.fenvetro.fix.FixTag
import com.fenvetro.fix.toolkit.FixOutput
import com.fenvetro.fast.client.openfast.OpenFastInput
import com.fenvetro.fast.decoder.DumpPrinter
import com.fenvetro.fast.decoder.RecoveryFixTag
import java.net.Socket
import org.openfast.Message

// Fills in the session header and trailer, then writes the message to fixOut
def sendFix(FixMessage m) {
  m.setSendingTime(false)
  m.setProtocol("FIX4.4")
  m.addField(FixTag.SENDER_COMP_ID, "SenderId")
  m.addField(FixTag.TARGET_COMP_ID, "TargetId")
  m.setBodyLength()
  m.clearChecksum()
  m.normalize()
  m.markFinalized()
  fixOut.writeMessage(m)
}

if (args.length < 4) {
  println("Usage TestRecovery host port fromSeqNo toSeqNo")
  return
}

def host = args[0]
// Non-numeric arguments make parseInt throw before any connection is made.
Integer port = Integer.parseInt(args[1])
Integer fromSeqNo = Integer.parseInt(args[2])
Integer toSeqNo = Integer.parseInt(args[3])

def s = new Socket(host, port)

InputStream is = s.getInputStream()
OutputStream os = s.getOutputStream()

// Assigned without def, so the writer lives in the script binding where sendFix can reach it; a
// local def variable would not be visible inside that method, and it must be set before the first
// sendFix call.
fixOut = new FixOutput(os)

def logon = new FixMessage(FixMessageType.LOGON)
logon.addField(FixTag.USERNAME, "username")
logon.addField(FixTag.PASSWORD, "password")
sendFix(logon)

def fastInput = new OpenFastInput("input", is)
Message fastMsg = fastInput.readMessage()

Character msgType = fastMsg.getString("MessageType").charAt(0)
StringBuilder result = (new StringBuilder(fastMsg.getGroup().getName())).append(':')

DumpPrinter.dumpGroup(fastMsg, result)
println(result)

// Logon answered: request the given sequence range and dump everything received
if (msgType == 'A') {
  def recoverRequest = new FixMessage(FixMessageType.MARKET_DATA_REQUEST)
  recoverRequest.addField(RecoveryFixTag.APPL_FEED_ID, "feed_id")
  recoverRequest.addField(FixTag.MARKET_DATA_REQUEST_ID, "reqId")
  recoverRequest.addField(RecoveryFixTag.APPL_BEGIN_SEQ_NO, fromSeqNo)
  recoverRequest.addField(RecoveryFixTag.APPL_END_SEQ_NO, toSeqNo)
  sendFix(recoverRequest)

  while (true) {
    fastMsg = fastInput.readMessage()
    if (fastMsg == null)
      break
    msgType = fastMsg.getString("MessageType").charAt(0)
    result = (new StringBuilder(fastMsg.getGroup().getName())).append(':')

    DumpPrinter.dumpGroup(fastMsg, result)
    println(result)

    // After sending the logout the loop keeps reading, so it ends only when the stream yields
    // null.
    if (msgType == '5') {
      def logoutRequest = new FixMessage(FixMessageType.LOGOUT)
      sendFix(logoutRequest)
    }
  }
}
