package com.welnetro.pedidos;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arranca el stand-in del back-end (stubs/backend/server.py) sobre una copia de seed.json en
 * una carpeta propia, en un puerto libre de 127.0.0.1, y apunta la app a él (pedidos.server).
 * Es la @Rule de los tests: antes de cada uno limpia los singletons de la app y arranca en una
 * carpeta temporal; después lo para y borra la carpeta.
 */
public class StandIn extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    public File dir;
    private Process process;

    @Override
    protected void before() throws Throwable {
        Singletons.reset();
        folder.create();
        dir = folder.getRoot();
        for (String name : new String[]{"server.py", "seed.json"}) {
            Files.copy(Paths.get("stubs/backend", name), new File(dir, name).toPath());
        }
        int port = freePort();
        process = new ProcessBuilder("python3", new File(dir, "server.py").getPath(),
                Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        System.setProperty("pedidos.server", "http://127.0.0.1:" + port + "/");
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
        throw new IOException("The back-end stand-in did not start");
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    protected void after() {
        process.destroy();
        System.clearProperty("pedidos.server");
        folder.delete();
    }

    /**
     * Hace lo que Android haría con los servicios que la app arrancó: corre cada IntentService en
     * orden (también los que estos arranquen) y entrega lo que quedó en el hilo principal.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            java.lang.reflect.Method handle = IntentService.class
                    .getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
