// Stand-in for the maker's SingleInstance library: the owner of a directory (local), or a handle on it.
// An activation is a list of strings sent over loopback; the owner's handler answers it with another, or
// with null for no answer, which leaves the sender's future open.
package com.calnolio.singleinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public final class SingleInstance {
    private final ServerSocket server;
    private final int port;
    private final Function<String[], String[]> activationHandler;
    private final Consumer<Throwable> errorHandler;
    private final Release release;
    private volatile boolean destroyed;

    private SingleInstance(ServerSocket server, int port, Function<String[], String[]> activationHandler,
                           Consumer<Throwable> errorHandler, Release release) {
        this.server = server;
        this.port = port;
        this.activationHandler = activationHandler;
        this.errorHandler = errorHandler;
        this.release = release;
    }

    static SingleInstance owner(ServerSocket server, Function<String[], String[]> activationHandler,
                                Consumer<Throwable> errorHandler, Release release) {
        var owner = new SingleInstance(server, server.getLocalPort(), activationHandler, errorHandler, release);
        var listener = new Thread(owner::answerActivations, "single instance " + server.getLocalPort());
        listener.setDaemon(true);
        listener.start();
        return owner;
    }

    static SingleInstance remote(int port, Consumer<Throwable> errorHandler) {
        return new SingleInstance(null, port, null, errorHandler, () -> { });
    }

    public boolean isLocal() {
        return server != null;
    }

    public boolean isAlive() {
        return !destroyed && port > 0;
    }

    /**
     * The activation is sent, and answered, before this returns.
     */
    public CompletableFuture<String[]> sendNewActivation(String[] activation) {
        try (var socket = isLocal() ? null : new Socket(InetAddress.getLoopbackAddress(), port)) {
            String[] answer;
            if (socket == null) {
                answer = activationHandler.apply(activation);
            } else {
                write(new DataOutputStream(socket.getOutputStream()), activation);
                answer = read(new DataInputStream(socket.getInputStream()));
            }
            return answer == null ? new CompletableFuture<>() : CompletableFuture.completedFuture(answer);
        } catch (IOException e) {
            errorHandler.accept(e);
            return CompletableFuture.failedFuture(e);
        }
    }

    public void destroy() {
        destroyed = true;
        try {
            if (server != null) {
                server.close();
            }
            release.run();
        } catch (IOException e) {
            errorHandler.accept(e);
        }
    }

    private void answerActivations() {
        while (!server.isClosed()) {
            try (var socket = server.accept()) {
                String[] activation = read(new DataInputStream(socket.getInputStream()));
                write(new DataOutputStream(socket.getOutputStream()), activationHandler.apply(activation));
            } catch (EOFException e) {
                // a probe that connected and sent nothing
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    errorHandler.accept(e);
                }
            }
        }
    }

    private static void write(DataOutputStream out, String[] message) throws IOException {
        out.writeInt(message == null ? -1 : message.length);
        for (String part : message == null ? new String[0] : message) {
            out.writeUTF(part);
        }
        out.flush();
    }

    private static String[] read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        String[] message = new String[length];
        for (int i = 0; i < message.length; i++) {
            message[i] = in.readUTF();
        }
        return message;
    }

    interface Release {
        void run() throws IOException;
    }
}
