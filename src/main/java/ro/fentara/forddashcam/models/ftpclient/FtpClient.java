package ro.fentara.forddashcam.models.ftpclient;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.utils.asset_utils.AssetUtils;

/**
 * Shared FTP client of the dashcam's card (commons-net). Operations run one at a time, in the order
 * they were asked for, on a worker thread; each one opens its own session (passive mode, binary
 * type) and closes it when done. Results reach the Ftp_Handler on the main Looper: FTP_PROGRESS
 * while a transfer runs, then exactly one FTP_COMPLETE (payload null) or FTP_ERROR (payload the
 * error text). The results are read with resourceList, resourceData and resourceSize.
 */
public class FtpClient {

    private static final String TAG = "FtpClient";
    private static final boolean D = true;

    private static final String ERROR_CANCELLED = "Operation cancelled";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int DATA_TIMEOUT = 20 * 1000;
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Progress callbacks of one transfer are at least this many milliseconds apart.
     */
    private static final long PROGRESS_PERIOD = 100;

    private static FtpClient instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    private String userName;
    private String userPassword;
    private String host;
    private int portNumber = FTP.DEFAULT_PORT;

    /**
     * Bumped by cancelOperation: an operation asked for under an older value is not started.
     */
    private int generation;
    /**
     * Data stream of the running transfer; cancelOperation closes it to end the transfer.
     */
    private Closeable transferStream;

    private FTPFile[] resourceList;
    private byte[] resourceData;
    private volatile long resourceSize;

    public static synchronized FtpClient getIntstance() {
        if (instance == null) {
            instance = new FtpClient();
        }
        return instance;
    }

    private FtpClient() {
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Listing of the last completed listResources.
     */
    public FTPFile[] resourceList() {
        return resourceList;
    }

    /**
     * Bytes of the last completed getFile made with no local path.
     */
    public byte[] resourceData() {
        return resourceData;
    }

    /**
     * Bytes moved so far by the running (or last) transfer.
     */
    public long resourceSize() {
        return resourceSize;
    }

    public void releaseBuffers() {
        resourceList = null;
        resourceData = null;
        resourceSize = 0;
    }

    /**
     * Breaks off a running transfer (its handler gets FTP_ERROR) and drops the operations still
     * waiting, whose handlers get FTP_ERROR as well. A running command that moves no file data
     * ends normally.
     */
    public synchronized void cancelOperation() {
        generation++;
        closeQuietly(transferStream);
    }

    /**
     * Uploads to remoteFile the asset named localFile when fromAssets is true, else the file at
     * that path. FTP_PROGRESS carries the percentage sent as a String ("42%"), or null while the
     * total size is unknown.
     */
    public void putFile(final String remoteFile, final String localFile, final boolean fromAssets, Ftp_Handler handler) {
        submit(new Operation(handler) {
            @Override
            void execute(FTPClient ftp) throws IOException {
                long total = fromAssets ? AssetUtils.getAssetLength(localFile) : new File(localFile).length();
                InputStream in = fromAssets ? AppHolder.getContext().getAssets().open(localFile) : new FileInputStream(localFile);
                try {
                    OutputStream out = ftp.storeFileStream(remoteFile);
                    check(ftp, out != null);
                    setTransferStream(out);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long sent = 0;
                        long lastProgress = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            sent += read;
                            resourceSize = sent;
                            long now = System.currentTimeMillis();
                            if (now - lastProgress >= PROGRESS_PERIOD) {
                                lastProgress = now;
                                post(FTP_INFO.FTP_PROGRESS, total > 0 ? (sent * 100 / total) + "%" : null);
                            }
                        }
                        checkCancelled(operationGeneration);
                    } finally {
                        setTransferStream(null);
                        out.close();
                    }
                    check(ftp, ftp.completePendingCommand());
                } finally {
                    in.close();
                }
                post(FTP_INFO.FTP_COMPLETE, null);
            }
        });
    }

    /**
     * Lists remoteDir; on FTP_COMPLETE the entries are in resourceList.
     */
    public void listResources(final String remoteDir, Ftp_Handler handler) {
        submit(new Operation(handler) {
            @Override
            void execute(FTPClient ftp) throws IOException {
                final FTPFile[] list = ftp.listFiles(remoteDir);
                check(ftp, FTPReply.isPositiveCompletion(ftp.getReplyCode()));
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resourceList = list;
                        deliver(FTP_INFO.FTP_COMPLETE, null);
                    }
                });
            }
        });
    }

    /**
     * Downloads remoteFile into the file at localPath, or into memory when localPath is null (then
     * resourceData holds the bytes on FTP_COMPLETE). FTP_PROGRESS carries the bytes received so
     * far (a Long), also given by resourceSize. On FTP_ERROR no file is left at localPath.
     */
    public void getFile(final String localPath, final String remoteFile, Ftp_Handler handler) {
        submit(new Operation(handler) {
            @Override
            void execute(FTPClient ftp) throws IOException {
                final ByteArrayOutputStream memory = localPath == null ? new ByteArrayOutputStream() : null;
                OutputStream out = localPath == null ? memory : new FileOutputStream(localPath);
                try {
                    InputStream in = ftp.retrieveFileStream(remoteFile);
                    check(ftp, in != null);
                    setTransferStream(in);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long received = 0;
                        long lastProgress = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            received += read;
                            resourceSize = received;
                            long now = System.currentTimeMillis();
                            if (now - lastProgress >= PROGRESS_PERIOD) {
                                lastProgress = now;
                                post(FTP_INFO.FTP_PROGRESS, received);
                            }
                        }
                        checkCancelled(operationGeneration);
                    } finally {
                        setTransferStream(null);
                        in.close();
                    }
                    check(ftp, ftp.completePendingCommand());
                } catch (IOException e) {
                    // A part of the file must not pass for a copy of it.
                    out.close();
                    if (localPath != null) {
                        new File(localPath).delete();
                    }
                    throw e;
                } finally {
                    out.close();
                }
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resourceData = memory == null ? null : memory.toByteArray();
                        deliver(FTP_INFO.FTP_COMPLETE, null);
                    }
                });
            }
        });
    }

    /**
     * Deletes remoteFile: FTP_COMPLETE with a null payload, or FTP_ERROR with the server's reply.
     */
    public void delFile(final String remoteFile, Ftp_Handler handler) {
        submit(new Operation(handler) {
            @Override
            void execute(FTPClient ftp) throws IOException {
                check(ftp, ftp.deleteFile(remoteFile));
                post(FTP_INFO.FTP_COMPLETE, null);
            }
        });
    }

    private void submit(Operation operation) {
        worker.execute(operation);
    }

    private synchronized void setTransferStream(Closeable stream) {
        transferStream = stream;
    }

    private synchronized boolean isCancelled(int operationGeneration) {
        return operationGeneration != generation;
    }

    /**
     * A transfer whose stream was closed by cancelOperation may also end like a complete one.
     */
    private void checkCancelled(int operationGeneration) throws IOException {
        if (isCancelled(operationGeneration)) {
            throw new IOException(ERROR_CANCELLED);
        }
    }

    private static void check(FTPClient ftp, boolean ok) throws IOException {
        if (!ok) {
            String reply = ftp.getReplyString();
            throw new IOException(reply != null ? reply.trim() : "FTP reply " + ftp.getReplyCode());
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logs.e(TAG, "close", e);
            }
        }
    }

    /**
     * One queued request: opens the session, runs execute and reports an IOException as FTP_ERROR.
     */
    private abstract class Operation implements Runnable {

        private final Ftp_Handler handler;
        final int operationGeneration;

        Operation(Ftp_Handler handler) {
            this.handler = handler;
            synchronized (FtpClient.this) {
                this.operationGeneration = generation;
            }
        }

        abstract void execute(FTPClient ftp) throws IOException;

        @Override
        public void run() {
            if (isCancelled(operationGeneration)) {
                post(FTP_INFO.FTP_ERROR, ERROR_CANCELLED);
                return;
            }
            FTPClient ftp = new FTPClient();
            resourceSize = 0;
            try {
                ftp.setConnectTimeout(CONNECT_TIMEOUT);
                ftp.setDefaultTimeout(DATA_TIMEOUT);
                ftp.setDataTimeout(Duration.ofMillis(DATA_TIMEOUT));
                ftp.connect(host, portNumber);
                check(ftp, FTPReply.isPositiveCompletion(ftp.getReplyCode()));
                check(ftp, ftp.login(userName, userPassword));
                ftp.enterLocalPassiveMode();
                check(ftp, ftp.setFileType(FTP.BINARY_FILE_TYPE));
                execute(ftp);
            } catch (IOException e) {
                if (D) Logs.e(TAG, "FTP operation fails: " + e);
                post(FTP_INFO.FTP_ERROR, isCancelled(operationGeneration) ? ERROR_CANCELLED : (e.getMessage() != null ? e.getMessage() : e.toString()));
            } finally {
                if (ftp.isConnected()) {
                    try {
                        ftp.logout();
                    } catch (IOException e) {
                        // the session is closed below either way
                    }
                    try {
                        ftp.disconnect();
                    } catch (IOException e) {
                        Logs.e(TAG, "disconnect", e);
                    }
                }
            }
        }

        void post(final FTP_INFO info, final Object data) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(info, data);
                }
            });
        }

        void deliver(FTP_INFO info, Object data) {
            handler.onResult(info, data);
        }
    }
}
