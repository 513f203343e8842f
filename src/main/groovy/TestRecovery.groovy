/*
 * Connects to a server over TCP, sends a FIX 4.4 logon, a recovery market data request for the
 * sequence range given on the command line, and a logout. It then copies every byte the server
 * sends back to standard output until the connection closes.
 */
import com.fenvetro.fix.FixMessage
import com.fenvetro.fix.FixMessageType
import com.fenvetro.fix.FixTag
import com.fenvetro.fix.toolkit.FixOutput
import com.fenvetro.fast.decoder.RecoveryFixTag

if (args.length < 4) {
	println 'Usage TestRecovery host port fromSeqNo toSeqNo'
	return
}
def host = args[0]
Integer port = Integer.parseInt(args[1])
Integer fromSeqNo = Integer.parseInt(args[2])
Integer toSeqNo = Integer.parseInt(args[3])
def socket = new Socket(host, port)
InputStream is = socket.getInputStream()
OutputStream os = socket.getOutputStream()
// Assigned without def so it lives in the script binding, which lets the sendFix method reach it.
fixOut = new FixOutput(os)

// Header fields are added before setBodyLength and normalize so those steps see the whole message;
// markFinalized comes last, just before writing.
def sendFix(FixMessage message) {
	message.setSendingTime(false)
	message.setProtocol('FIX4.4')
	message.addField(FixTag.SENDER_COMP_ID, "SenderId")
	message.addField(FixTag.TARGET_COMP_ID, "TargetId")
	message.setBodyLength()
	message.clearChecksum()
	message.normalize()
	message.markFinalized()
	return fixOut.writeMessage(message)
}

def logon = new FixMessage(FixMessageType.LOGON)
logon.addField(FixTag.USERNAME, "username")
logon.addField(FixTag.PASSWORD, "password")
sendFix(logon)

def msg = new FixMessage(FixMessageType.MARKET_DATA_REQUEST)
msg.addField(FixTag.BEGIN_STRING, 'FIX4.4')
msg.addField(RecoveryFixTag.APPL_FEED_ID, 'feed_id')
msg.addField(FixTag.MARKET_DATA_REQUEST_ID, 'reqId')
msg.addField(RecoveryFixTag.APPL_BEGIN_SEQ_NO, fromSeqNo)
msg.addField(RecoveryFixTag.APPL_END_SEQ_NO, toSeqNo)
sendFix(msg)

// Logout is sent without waiting for any reply; replies are only read afterwards.
def logout = new FixMessage(FixMessageType.LOGOUT)
logout.addField(FixTag.BEGIN_STRING, 'FIX4.4')
sendFix(logout)

// Copy everything the server sends to stdout until the connection is closed
byte[] buf = new byte[4096]
len = 0
// read returns -1 at end of stream, which ends the loop.
while (len != -1) {
	len = is.read(buf)
	if (len > 0)
		System.out.write(buf, 0, len)
}
is.close()
os.close()
