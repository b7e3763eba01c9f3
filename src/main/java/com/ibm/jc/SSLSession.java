package com.ibm.jc;

import java.net.InetAddress;

/**
 * A class representing SSL session data.
 *
 * This class also contains static methods to access and manage the session
 * cache.
 */
public class SSLSession {
   int contextId;
   short cipherSuite;
   byte[] sessionId;
   SSLCert peerCert, localCert;
   InetAddress peerAddress;
   byte[] masterSecret;
   boolean valid = true;
   int version;

   /**
    * Each cache is a doubly linked list through these links, with the most recently added session
    * at the head. This class never changes cacheIndex from 0, so every session goes to list 0.
    */
   private SSLSession nextInCache, prevInCache;
   private int cacheIndex = 0;
   /**
    * useCount counts the connections using the session. cacheCounts counts only cached sessions
    * whose useCount is 0. A busy session leaves that count and comes back to it when released.
    */
   private int useCount;
   private boolean inCache;
   private long expiryTime;
   private static int[] maxCacheSizes = new int[]{100, 100};
   private static SSLSession[] cacheHeads = new SSLSession[2];
   private static int[] cacheCounts = new int[2];
   private int role;

   /**
    * Mode flag used in cache management methods indicating
    * the client cache.
    */
   public static final int MODE_CLIENT = 0;

   /**
    * Mode flag used in cache management methods indicating
    * the server cache.
    */
   public static final int MODE_SERVER = 1;

   public static final int SSL2_VERSION = 0x0200;

   public static final int SSL3_VERSION = 0x0300;

   public static final int TLS1_VERSION = 0x0301;


   /**
    * Callers hold the class lock. With invalidate true, the session is also marked invalid and
    * leaves the idle count if no connection is using it.
    */
   static void removeSession(SSLSession session, boolean invalidate) {
      if (invalidate) {
         session.valid = false;
         if (session.useCount == 0) {
            cacheCounts[session.cacheIndex]--;
         }
      }
      if (session.inCache) {
         session.inCache = false;
         if (session.prevInCache != null) {
            session.prevInCache.nextInCache = session.nextInCache;
         }
         else {
            // Removing the head moves the head on to the next session.
            cacheHeads[session.cacheIndex] = session.nextInCache;
         }
         // The removed session keeps its own next and previous links, so a loop that has just
         // removed it can still step to its neighbour.
         if (session.nextInCache != null) {
            session.nextInCache.prevInCache = session.prevInCache;
         }
      }
   }

   /**
    * A non-null connection takes one use count, and isExport records that it holds it, so
    * releaseSession gives it back only once. A session with no ID is marked invalid and is never
    * linked.
    */
   static synchronized void addSession(SSLSession session, SSLConnection connection) {
      int index = session.cacheIndex;
      // An idle cached session is about to become busy, so it leaves the idle count first.
      if (session.inCache && session.useCount == 0) {
         cacheCounts[index]--;
      }
      if (connection != null) {
         connection.isExport = true;
         session.useCount++;
      }
      if (session.sessionId == null) {
         session.valid = false;
      }
      // A session that is already linked stays where it is. Adding it again does not move it to
      // the head.
      if (!session.inCache && session.valid) {
         session.inCache = true;
         if (cacheHeads[index] != null) {
            cacheHeads[index].prevInCache = session;
         }
         session.nextInCache = cacheHeads[index];
         session.prevInCache = null;
         cacheHeads[index] = session;
      }
   }

   /**
    * Returns false for a null session or when this connection holds no use count. Otherwise it
    * returns whether the session stays valid.
    */
   static synchronized boolean releaseSession(SSLSession session, SSLConnection connection,
      boolean keep) {
      if (session == null) {
         return false;
      }

      int index = session.cacheIndex;
      // An expired session is never kept, whatever keep says.
      if (System.currentTimeMillis() >= session.expiryTime) {
         keep = false;
      }
      // valid can only go from true to false here.
      session.valid = session.valid && keep;
      // The validity update above has already applied even when this connection holds no use
      // count.
      if (!connection.isExport) {
         return false;
      }
      connection.isExport = false;
      session.useCount--;
      // if not valid, remove from cache
      if (!session.valid) {
         removeSession(session, false);  // valid already set to false.
      }
      else {
         // The idle count rises only when the last user releases the session. Going over the limit
         // trims the oldest sessions. For example, with limit 100, the 101st idle session causes
         // tail removal until 100 remain.
         if (session.inCache && session.useCount == 0
            && ++cacheCounts[index] > maxCacheSizes[index]) {
            setCacheSize(index, maxCacheSizes[index]);
         }
      }
      return session.valid;
   }

   /**
    * timeout is in milliseconds and is added to the current time.
    */
   SSLSession(int contextId, InetAddress peerAddress, int role, int timeout) {
      this.expiryTime = System.currentTimeMillis() + timeout;
      this.role = role;
      this.contextId = contextId;
      this.peerAddress = peerAddress;
   }

   /**
    * Only list 0 is searched. Role 0 on either side matches any role. Only SSL3_VERSION sessions
    * whose cipher suite is in settings.cipherIds are returned. Otherwise a new session is
    * returned, and it is not yet linked.
    */
   static synchronized SSLSession findSession(SSLSessionContext settings,
      InetAddress address, int role, int timeout) {
      int length = settings.cipherIds.length;
      SSLSession cached;
      long currentTime = System.currentTimeMillis();
      for (cached = cacheHeads[0]; cached != null; cached = cached.nextInCache) {
         // The removed session keeps nextInCache, so the loop can go on past it.
         if (currentTime >= cached.expiryTime) { // remove expired sessions
            removeSession(cached, true);
         }
         else if ((cached.role == role || cached.role == 0 || role == 0)
            && cached.peerAddress.equals(address)
            && settings.id == cached.contextId && cached.version == SSL3_VERSION
            && settings.enabled) {
            for (int i = 0; i < length; i++) {
               if (settings.cipherIds[i] == cached.cipherSuite) {
                  return cached;
               }
            }
         }
      }
      return new SSLSession(settings.id, address, role, timeout);
   }

   /**
    * Invalidate the session.
    *
    * To handle problems with insecure sessions, you can
    * use the invalidate method to remove this session
    * from the cache, so that it will not be reused.
    */
   public void invalidate() {
      // This takes the same class lock that the static cache methods use.
      synchronized (SSLSession.class) {
         valid = false;
         // When the session is not cached, only the flag changes and the idle count stays the
         // same.
         if (inCache) {
            removeSession(this, true);
         }
      }
   }

   /**
    * Test if the session is still valid.
    *
    * @return True if the session is still valid, i.e. this session has
    *             not been invalidated.
    */
   public boolean isValid() {
      return valid;
   }

   /**
    * Get the session ID.
    *
    * Return a copy of the session ID.  If the caller modifies the
    * session ID, no changes will propagate to the session cache.
    *
    * @return A copy of the session ID, or null if no session ID is set.
    * @exception  CloneNotSupportedException  if clone is not supported
    */
   public byte[] getSessionId() throws CloneNotSupportedException {
      if (sessionId == null) {
         return null;
      }
      // clone returns a new array, so changes the caller makes do not reach the cached session.
      return (byte[]) sessionId.clone();
   }

   /**
    * Get the current cipher suite name.
    *
    * @return The current cipher suite name.
    */
   public String getCipherSuiteName() {
      return SSLSessionContext.cipherName(cipherSuite);
   }

   /**
    * Get the current compression algorithm name.
    *
    * @return The current compression algorithm name, always "NULL".
    */
   public String getCompressionName() {
      return "NULL";
   }

   /**
    * Gets the address of the peer on the other end of the connection.
    */
   public InetAddress getPeerAddress() {
      return peerAddress;
   }

   /**
    * Gets the certificate used to authenticate the peer during
    * the session negotiation.
    */
   public SSLCert getPeerCert() {
      return peerCert;
   }

   /**
    * Gets the certificate used to authenticate this endpoint during
    * session negotiation.
    */
   public SSLCert getLocalCert() {
      return localCert;
   }

   /**
    * Gets a clone of the master secret created during the SSL
    * handshake negotiation.
    *
    * @param settings The SSL context that created this session.  If the
    *                 context is different from the one that
    *                 created the session, the master secret cannot be obtained
    * @exception  SSLRuntimeException if the session was created using a
    *                 different settings object than the one passed.
    * @exception  CloneNotSupportedException  if clone is not supported
    */
   public byte[] getMasterSecret(SSLSessionContext settings)
      throws CloneNotSupportedException {
      // Only the context whose id matches the creating context may read the secret. Reason 1 is
      // WRONG_USAGE.
      if (settings.id == contextId) {
         return (byte[]) masterSecret.clone();
      }
      throw new SSLRuntimeException(1);
   }

   /**
    * Sets the maximum size of the session cache.
    *
    * The session cache is where this implementation of SSL saves
    * session data so clients can reuse the sessions in the future.
    * The least recently added sessions are removed from the cache
    * when it is full.
    *
    * By default the cache holds a maximum of 100 sessions.
    *
    * If there are more than size sessions in the cache,
    * setCacheSize() will remove the oldest sessions to
    * achieve the target quota.
    *
    * @param mode Indicates the client or server cache.  Use either
    *             MODE_CLIENT or MODE_SERVER.
    * @param size Can be in the range of zero to the VM space
    *        available.
    */
   public static synchronized void setCacheSize(int mode, int size) {
      SSLSession cached;
      // Reason 1 is WRONG_USAGE. A size of 0 is accepted.
      if (mode != MODE_CLIENT && mode != MODE_SERVER || size < 0) {
         throw new SSLRuntimeException(1);
      }
      // Trimming runs only when the idle count exceeds the new size. Raising the limit just stores
      // it.
      if (cacheCounts[mode] > size) {
         cached = null;
         long currentTime = System.currentTimeMillis();
         // remove expired sessions and find the tail of the list
         for (SSLSession session = cacheHeads[mode]; session != null; session = session.nextInCache) {
            if (currentTime >= session.expiryTime) {
               removeSession(session, true);
            }
            else {
               cached = session;
            }
         }
         // keep removing sessions from the tail until size of cache is reduced.
         for (SSLSession session = cached; cacheCounts[mode] > size && session != null; session = session.prevInCache) {
            removeSession(session, true);
         }
      }
      // The new limit is stored even when trimming reached the head before meeting the target.
      maxCacheSizes[mode] = size;
   }

   /**
    * Get the maximum number of sessions to cache.
    *
    * @param mode The cache mode to query, MODE_CLIENT or
    *             MODE_SERVER
    * @see #setCacheSize
    */
   public static synchronized int getCacheSize(int mode) {
      if (mode != MODE_CLIENT && mode != MODE_SERVER) {
         throw new SSLRuntimeException(1);
      }
      return maxCacheSizes[mode];
   }

   /**
    * Get the current number of sessions in the client or server session cache.
    *
    * Since the session cache is only updated when a session is started or stopped
    * it may contain invalidated sessions.
    *
    * @param mode The cache mode to query, MODE_CLIENT or
    *             MODE_SERVER
    * @return Current cache count.
    */
   public static synchronized int getCacheCount(int mode) {
      if (mode != MODE_CLIENT && mode != MODE_SERVER) {
         throw new SSLRuntimeException(1);
      }
      // This counts only cached sessions with no connection using them.
      return cacheCounts[mode];
   }


   /**
    * Returns the protocol version associated with this session.
    *
    * @return SSL2_VERSION or SSL3_VERSION or TLS1_VERSION
    */

   public int getVersion() {
      return version;
   }
}
