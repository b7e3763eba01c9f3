/*
 * Wraps a TCP socket so that its streams and session details come from an SSL connection object,
 * while address, port and socket-option calls are forwarded to a raw socket. The raw socket is
 * this object itself for the constructors that connect, or a socket passed in, in which case this
 * instance stays unconnected and only delegates. Every constructor ends in initialize, which
 * checks the config, records the raw socket, shortens the read timeout and builds a
 * ClientHandshake as the connection. rawInputStream, rawOutputStream and closeSocket give package
 * code direct access to the raw socket, beneath that connection.
 */
package com.ibm.jc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/** <b>SSLSocket.java</b>
 *  
 *  <P>The class on which SSL sockets are based.</p>
 *  
 **/

public class SSLSocket
    extends Socket
{
    /**
     * Values for the wrap flag passed to the constructors; initialize accepts only NOT_WRAPPED and
     * throws for the other.
     */
    public static final boolean NOT_WRAPPED = false;
    public static final boolean WRAPPED_DEFAULT = true;

    /** The underlying socket. **/
    private Socket underlying;
    /** The underlying transport. **/    
    private SSLConnection connection;
    private boolean wrapped;
    private boolean clientMode;
    Object attachment;
    boolean debugRaw;

    /**
     * Read timeout last set through setSoTimeout, except that initialize resets it after applying
     * the 500 ms setup timeout, so it holds the timeout wanted after setup rather than the one in
     * force.
     */
    int soTimeout; 
    /**
     * Read timeout the raw socket had before setup; closeSocket(true) puts it back on the socket.
     */
    int originalTimeout;

    private void initialize(Socket sock, boolean isServer,
                                         SSLConfig sc, boolean wrap, int port, Object att)
        throws IOException, SSLRuntimeException
    {
	// A null config or a true wrap flag both end in SSLRuntimeException(1), with no field other
	// than wrapped set.
	if (sc != null) {
            wrapped = wrap;            
            if (wrap == false) {
                ;
            } else
                throw new SSLRuntimeException(1);
        } else
            throw new SSLRuntimeException(1);

        // Must be assigned before getPort, getLocalPort and getSoTimeout below, since those
        // delegate through underlying and would otherwise dereference null.
        underlying = sock;
	attachment = att;
        // Assignment inside the test: debugRaw keeps the config's debug flag so closeSocket can
        // log even without a connection.
        if (debugRaw = sc.debug)
            System.out.println("SSLSocket: using raw socket <port=" + getPort() +
                               ",localport=" + getLocalPort() + ">");
	clientMode = !isServer;
	originalTimeout = getSoTimeout();
	// a short timeout is used while the connection is being set up
	setSoTimeout(500);
	// setSoTimeout(500) just wrote 500 into soTimeout, so the field goes back to the earlier
	// value, for example 0 for no timeout, while the socket itself keeps 500.
	soTimeout = originalTimeout;
        // isServer and !clientMode carry the same value; port is the remote port for the
        // connecting constructors and the wrapped socket's peer port otherwise.
        connection = new ClientHandshake(this, isServer, sc, port, !clientMode);
    }

    final void closeSocket(boolean timeout) throws IOException
    {
	// With timeout true the socket stays open and only gets its pre-setup read timeout back;
	// otherwise the raw socket is closed.
	if (timeout)
	    setSoTimeout(originalTimeout);
	else {
	    if ((connection != null && connection.settings.debug) || debugRaw)
		System.out.println("SSLSocket: closing raw socket <port=" +
				   getPort() + ",localport=" +
				   getLocalPort() + ">");
	    // super.close() is needed when this object is the raw socket, because close() in this
	    // class routes to the connection instead.
	    if (this == underlying) 
		super.close();
	    else 
		underlying.close();
	}
    }

    /**
     * Returns the raw socket's stream, bypassing the connection stream that getOutputStream
     * returns.
     */
    final OutputStream rawOutputStream() throws IOException
    {
        if (this == underlying) 
            return super.getOutputStream();
        else 
            return underlying.getOutputStream();
    }
    
    /**
     * Input counterpart of rawOutputStream, bypassing the connection stream.
     */
    final InputStream rawInputStream() throws IOException
    {
        if (this == underlying) 
            return super.getInputStream();
        else 
            return underlying.getInputStream();
    }

    private void initConnected(SSLConfig sc, boolean wrap, int port, Object att)
        throws IOException
    {
        // Connecting constructors are always client side; on any failure the socket they already
        // connected is closed through super.close() and the exception is rethrown.
        try {
            initialize(this, false, sc, wrap, port, att);
        } catch (IOException | RuntimeException e) {
            super.close();
            throw e;
        }
    }

    public SSLSocket(String host, int port, SSLConfig sc,
                     boolean wrapped, Object att)
        throws UnknownHostException, IOException, SSLException
    {
        super(host, port);
        initConnected(sc, wrapped, port, att);
    }

    public SSLSocket(InetAddress dest, int port,
                     SSLConfig sc, boolean wrapped, Object att)
        throws IOException, UnknownHostException, SSLException
    {
        super(dest, port);
        initConnected(sc, wrapped, port, att);
    }

    public SSLSocket(String host, int rPort, InetAddress laddr, int lport, 
                     SSLConfig sc, boolean wrap, Object att)
        throws IOException, UnknownHostException, SSLException
    {
        super(host, rPort, laddr, lport);        
        initConnected(sc, wrap, rPort, att);
    }

    public SSLSocket(InetAddress host, int rPort, InetAddress laddr, 
                     int lport, 
                     SSLConfig sc, boolean wrap, Object att)
        throws IOException, UnknownHostException, SSLException
    {
        super(host, rPort, laddr, lport);        
        initConnected(sc, wrap, rPort, att);
    }
    
    /**
     * The superclass no-argument constructor leaves this instance unconnected, so every network
     * call must go to sock; a failure in initialize leaves sock open.
     */
    public SSLSocket(Socket sock,
                     boolean isServer, SSLConfig sc,
                     boolean wrap, Object att)
        throws IOException, SSLException
    {
        initialize(sock, isServer, sc, wrap, sock.getPort(), att);
    }

    public void setConfig(SSLConfig sc) throws IOException
    {
	// Replaces the config on the connection's input layer; null raises SSLRuntimeException(1).
	if (sc != null)
	    connection.inputLayer.setConfig(sc);
	else
	    throw new SSLRuntimeException(1); 
    }
    
    /**
     * Closing goes through the connection rather than straight to the raw socket.
     */
    public void close() throws IOException
    {
        connection.close();
    }

    public OutputStream getOutputStream() throws IOException 
    {
        return connection.getOutputStream();
    }

    public InputStream getInputStream() throws IOException 
    {
        return connection.getInputStream();
    }

    public boolean isWrapped() 
    {
        return wrapped;
    }

    public InetAddress getInetAddress() 
    {
        if (underlying == this) 
            return super.getInetAddress();
        else 
            return underlying.getInetAddress();
    }

    public InetAddress getLocalAddress() 
    {
        if (underlying == this) 
            return super.getLocalAddress();
        else 
            return underlying.getLocalAddress();
    }

    public int getPort() 
    {
        if (underlying == this) 
            return super.getPort();
        else 
            return underlying.getPort();
    }

    public int getLocalPort() 
    {
        if (underlying == this) 
            return super.getLocalPort();
        else 
            return underlying.getLocalPort();
    }

    /**
     * Updates both the raw socket and the soTimeout field; getSoTimeout reads the socket, not the
     * field.
     */
    public synchronized void setSoTimeout(int timeout)
        throws SocketException
    {
        if (underlying == this) 
            super.setSoTimeout(timeout);
        else 
            underlying.setSoTimeout(timeout);
	soTimeout = timeout;
    }

    public synchronized int getSoTimeout() throws SocketException
    {
        if (underlying == this) 
            return super.getSoTimeout();
        else 
            return underlying.getSoTimeout();
    }

    public void setSoLinger(boolean linger, int count)
        throws SocketException
    {
        if (underlying == this) 
            super.setSoLinger(linger, count);
        else 
            underlying.setSoLinger(linger, count);
    }

    public int getSoLinger() throws SocketException
    {
        if (underlying == this) 
            return super.getSoLinger();
        else 
            return underlying.getSoLinger();
    }
    
    public void setTcpNoDelay(boolean noDelay)
        throws SocketException
    {
        if (underlying == this) 
            super.setTcpNoDelay(noDelay);
        else 
            underlying.setTcpNoDelay(noDelay);
    }

    public boolean getTcpNoDelay() throws SocketException
    {
        if (underlying == this) 
            return super.getTcpNoDelay();
        else 
            return underlying.getTcpNoDelay();
    }

    public String toString()
    {
        return "SSLSocket[" +
            ((underlying == this) ? super.toString() 
             : underlying.toString()) + "]";
    }

    /**
     * Session details all come from the connection's active parameters at the time of the call.
     */
    public SessionParams getSession()
    {
	return connection.getActiveParams();
    }

    public String getCipherSuite()
    {
	return SSLConfig.cipherName(connection.getActiveParams().cipherSuite);
    }

    public String getCompressionMethod()
    {
	// Fixed value; no compression method is looked up.
	return "NULL";
    }

    public SSLCert getLocalCertificate()
    {
	return connection.getActiveParams().localCert;
    }

    public SSLCert getPeerCertificate()
    {
	return connection.getActiveParams().peerCert;
    }

    /**
     * Returns the object given at construction, as stored.
     */
    public Object getAttachment()
    {
	return attachment;
    }
}
