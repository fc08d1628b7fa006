package org.eclipse.rdf4j.tools.serverboot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start of the server: runs the embedded servlet server. The configuration classes in {@code config} are registered
 * in {@code META-INF/spring.factories}.
 */
@SpringBootApplication
public class ServerBootApplication {

	public static void main(String[] args) {
		SpringApplication.run(ServerBootApplication.class, args);
	}
}
