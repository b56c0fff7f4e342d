/*
 * Each request to /7.html adds one to requests, sleeps for the delay and then answers with the
 * page as UTF-8 HTML. url() names /stream on the same port, a path that has no handler here.
 */
package com.SelnoRen.RingtoneChirpBird;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A stream server's status page on 127.0.0.1 at a free port: /7.html answers with the given body,
 * after the given delay.
 */
final class StatusServer {
	private final HttpServer server;
	/**
	 * Volatile so the test thread sees the count written by the server's handler thread.
	 */
	volatile int requests;

	StatusServer(final String page, final long delayMillis) throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests++;
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, and the page is still sent.
					Thread.currentThread().interrupt();
				}
				byte[] body = page.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	void stop() {
		// A delay of 0 closes the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
