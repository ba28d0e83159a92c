/*
 * Supplies TLS sockets for the backend and device channels that trust the CA certificate bundled
 * as a raw resource. The certificate is placed alone in an empty keystore that seeds the trust
 * managers, so chains are checked against it rather than the system CAs. The factory is built on
 * the first socket request and reused for both channels. Each build step catches and logs its own
 * exception and continues with whatever value it got.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import access.sdk.core.channel.ChannelSocketFactory;

import com.linearproaccess.smartcontrol.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AndroidChannelSocketFactory implements ChannelSocketFactory
{
  private static final String TAG = "AndroidChannelSocketFactory";

  /**
   * Used only to open the bundled certificate resource.
   */
  private Context context;

  /**
   * Null until the first socket request; after that it is shared by both channel types.
   */
  private SSLSocketFactory sslSocketFactory;

  public AndroidChannelSocketFactory( Context context )
  {
    // X.509 certificate needs a context for loading the certificate
    this.context = context;
  }

  private SSLSocketFactory createSslSocketFactory()
  {
    CertificateFactory certificateFactory = null;
    try
    {
      certificateFactory = CertificateFactory.getInstance( "X.509" );
    }
    catch( CertificateException ce )
    {
      Log.e( TAG, "Error getting CertificateFactory instance.", ce );
    }

    InputStream caInput = null;
    try
    {
      caInput = context.getResources().openRawResource( R.raw.gto_cacert );
    }
    catch( Resources.NotFoundException nfe )
    {
      Log.e( TAG, "Error opening raw resource.", nfe );
    }

    Certificate cert = null;

    try
    {
      cert = certificateFactory.generateCertificate( caInput );
    }
    catch( Exception e )
    {
      Log.e( TAG, "Error generating certificate.", e );
    }
    finally
    {
      // Closes the resource stream whether or not parsing succeeded.
      try
      {
        caInput.close();
      }
      catch( Exception e )
      {
        Log.e( TAG, "Error closing InputStream.", e );
      }
    }

    String keyStoreType = KeyStore.getDefaultType();
    Log.d( TAG, "Default keystore type: " + keyStoreType );

    KeyStore keyStore = null;
    try
    {
      keyStore = KeyStore.getInstance( keyStoreType );
    }
    catch( KeyStoreException kse )
    {
      Log.d( TAG, "Error getting KeyStore instance.", kse );
    }

    try
    {
      // Loading with a null stream creates an empty keystore, which must happen before any entry
      // can be set.
      keyStore.load( null, null );
    }
    catch( Exception e )
    {
      Log.d( TAG, "Error loading KeyStore.", e );
    }

    try
    {
      // The bundled certificate becomes the only entry, under the alias gtoaccess.
      keyStore.setCertificateEntry( "gtoaccess", cert );
    }
    catch( KeyStoreException kse )
    {
      Log.d( TAG, "Error setting certificate entry.", kse );
    }

    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
    Log.d( TAG, "Default algorithm: " + algorithm );

    TrustManagerFactory trustManagerFactory = null;
    try
    {
      trustManagerFactory = TrustManagerFactory.getInstance( algorithm );
    }
    catch( NoSuchAlgorithmException nsae )
    {
      Log.d( TAG, "Error getting TrustManagerFactory instance.", nsae );
    }

    try
    {
      trustManagerFactory.init( keyStore );
    }
    catch( Exception e )
    {
      Log.d( TAG, "Error init TrustManagerFactory.", e );
    }

    SSLContext sslContext = null;

    try
    {
      sslContext = SSLContext.getInstance( "TLS" );
    }
    catch( NoSuchAlgorithmException nsae )
    {
      Log.d( TAG, "Error getting SSLContext instance.", nsae );
    }

    try
    {
      // Null key managers mean no client certificate is offered; a null random source selects the
      // default one.
      sslContext.init( null, trustManagerFactory.getTrustManagers(), null );
    }
    catch( Exception e )
    {
      Log.d( TAG, "Error init SSLContext.", e );
    }

    return sslContext.getSocketFactory();
  }

  @Override
  public Socket createSocketForBackendChannel( String host, int port ) throws IOException
  {
    // Builds the factory lazily; if the build gives null, the caller gets a null socket instead of
    // an exception.
    if( sslSocketFactory == null )
    {
      sslSocketFactory = createSslSocketFactory();
      if( sslSocketFactory == null )
      {
        return null;
      }
    }

    return sslSocketFactory.createSocket( host, port );
  }

  @Override
  public Socket createSocketForDeviceChannel( String host, int port ) throws IOException
  {
    if( sslSocketFactory == null )
    {
      sslSocketFactory = createSslSocketFactory();
      if( sslSocketFactory == null )
      {
        return null;
      }
    }

    return sslSocketFactory.createSocket( host, port );
  }
}
