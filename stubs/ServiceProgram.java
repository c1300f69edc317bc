// Stand-in for the board's service program, the root daemon that RootTools sends its commands to.
// It listens on loopback at RootTools.SERVICE_PROGRAM_PORT and prints each command it receives on
// a line of its own; it runs none of them. Start: java stubs/ServiceProgram.java
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServiceProgram {

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(8919, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket client = server.accept()) {
					System.out.println(new String(client.getInputStream().readAllBytes()));
				}
			}
		}
	}
}
