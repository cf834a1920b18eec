/*
 * Builds a fresh server home under target/homes, copying conf, www and webapp from the project
 * root, then rewrites conf/server.properties with ports that were free when picked. Settings live
 * in the Properties object and on disk; each set writes the whole file so a server started
 * afterwards reads current values.
 */
package testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A scratch home folder under target/: a copy of the shipped conf/, www/ and webapp/ with free
 * ports in its settings file.
 */
public class Home {

	public final File dir;
	public final Properties settings = new Properties();

	public Home(String name) throws Exception {
		// Maven's basedir when set, else the working directory.
		File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
		// The nanoTime suffix keeps two homes of the same name apart.
		dir = new File(root, "target/homes/" + name + "-" + System.nanoTime());
		for (String sub : new String[] {"conf", "www", "webapp"}) {
			copy(new File(root, sub).toPath(), new File(dir, sub).toPath());
		}
		try (FileInputStream in = new FileInputStream(settingsFile())) {
			settings.load(in);
		}
		for (String key : new String[] {"http_port", "https_port", "tls_port", "tcp_db_port", "local_port",
				"login_port", "master_port"}) {
			set(key, String.valueOf(freeTcpPort()));
		}
		// One free UDP port serves udp_port, nx_port and server_port alike.
		String udp = String.valueOf(freeUdpPort());
		set("udp_port", udp);
		set("nx_port", udp);
		set("server_port", udp);
		set("bind_address", "127.0.0.1");
	}

	public File settingsFile() {
		return new File(dir, "conf/server.properties");
	}

	public Home set(String key, String value) throws Exception {
		settings.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(settingsFile())) {
			settings.store(out, null);
		}
		return this;
	}

	public int port(String key) {
		return Integer.parseInt(settings.getProperty(key));
	}

	public static int freeTcpPort() throws Exception {
		// The socket closes on return, leaving the port free for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk lists a directory before its contents, so parents exist before files
				// land in them.
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
