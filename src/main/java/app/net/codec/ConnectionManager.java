/*
 * Drives a naga NIO socket through a small state machine. connect moves Disconnected to
 * Connecting, which starts SocketWorker's reader thread; the socket observer moves to Connected
 * when the socket opens, and on a break it goes through Reconnect to Connecting so the loop
 * reopens on the toggled endpoint. Outgoing messages get a status header, are RSA-encrypted and
 * written with a 4-byte length prefix; incoming packets are decrypted, built by MessageFactory and
 * dispatched. Two timers close the socket after 8 s stuck connecting or 31 s without a keep-alive.
 * Every transition updates TaxiState and the broadcaster.
 */
package app.net.codec;

import app.broadcast.TerminalBroadcaster;
import app.connection.Connection;
import app.connection.ConnectionConfig;
import app.connection.ConnectionState;
import app.connection.MessageHandler;
import app.connection.StatusPacketBuilder;
import app.network.message.MessageCodec;
import app.network.message.MessageFactory;
import app.network.message.ModeRequest;
import app.network.message.StatusRequest;
import app.session.StateResources;
import app.session.TaxiState;

import com.quanenor.terminal.util.ByteQueue;

import crypto.rsa.RsaCodec;
import crypto.rsa.RsaKey;
import crypto.rsa.RsaKeyHolder;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager implements Connection {

    private NIOService socket = null;
	private SocketWorker 			worker   = null;
	/**
	 * Always holds the current handler; transitions replace it and never set it to null.
	 */
	private ConnectionStateHandler 	state    = null;

	private TerminalBroadcaster 		listener = null;

	/**
	 * If NIOService creation throws, worker and listener stay null and connect returns without
	 * doing anything.
	 */
	public ConnectionManager(MessageHandler messageListener) {
		this.state = new DisconnectedState();
        try {
            socket = new NIOService();
        	this.worker   = new SocketWorker( socket, messageListener );
        	this.listener = messageListener.getScreen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connect(ConnectionConfig config, int terminalId, int sessionId ) {
		if( this.worker == null )
			return;
		// The settings are stored even while already connecting, because the reader loop reads
		// config again on each pass.
		this.worker.setConfig(config, terminalId, sessionId);
		// Only a Disconnected manager starts connecting; in any other state the call only updates
		// the settings.
		if( this.state.getStateType() == ConnectionState.Disconnected )
			this.state.transitionTo( new ConnectingState() );
	}


	@Override
	public boolean send(MessageCodec message)
	{
		// Only ConnectedState actually sends; every other state returns false.
		boolean result = this.state.send( message );
		if( !result )
		{
			String error = "Failed to send msg id=" + message.getMessageId() + " (" + this.state.getStateType() + ")";
		}
		return result;
	}

	@Override
	public void disconnect() {
		// A second disconnect does nothing; otherwise entering DisconnectedState stops the worker
		// and waits for its thread.
		if( this.state.getStateType() == ConnectionState.Disconnected )
			return;
		this.state.transitionTo( new DisconnectedState() );
	}

	@Override
	public ConnectionState getState() {
		return this.state.getStateType();
	}

	@Override
	public boolean isConnected() {
		// Connecting and Reconnect count as connected, so this is true while an attempt is under
		// way, even though send succeeds only in Connected.
		return this.state.getStateType() == ConnectionState.Connected ||
			   this.state.getStateType() == ConnectionState.Connecting ||
			   this.state.getStateType() == ConnectionState.Reconnect;
	}

	/**
	 * Base for the state handlers. It is an inner class so each state can reach the manager's
	 * worker and state field.
	 */
	public abstract class ConnectionStateHandler {
		public void transitionTo(final ConnectionStateHandler nextState) {
			// A transition to a state of the same type is dropped, so no callbacks run again and
			// no listener is notified.
			if( nextState.getStateType() == getStateType() )
				return;

			// Order: the old state's onExit runs, then the new state's onEnter receives the old
			// type, then the swap happens. During onEnter the state field still points at the old
			// handler.
			this.onExit( nextState.getStateType() );
			nextState.onEnter( getStateType() );
			ConnectionManager.this.state = nextState;

			String message = "Connection state changed " + getStateType() + " -> " + nextState.getStateType();
			// TaxiState and the broadcaster both read the type from the field after the swap, so
			// they see the new state.
			TaxiState.instance.setConnectionState(ConnectionManager.this.state.getStateType());
			ConnectionManager.this.listener.notifyConnectionStateChanged( ConnectionManager.this.state.getStateType() );
		}

		protected void onEnter(final ConnectionState prevState) { }

		protected void onExit(final ConnectionState nextState) { }

		/**
		 * The default refuses to send; only ConnectedState overrides it.
		 */
		public boolean send(final MessageCodec message) {
			return false;
		}

		public abstract ConnectionState getStateType();
	}

	private class DisconnectedState extends ConnectionStateHandler {
		private DisconnectedState() { }

		@Override
		protected void onEnter(ConnectionState prevState) {
	    	// stop sets closing, wakes the selector and joins the reader thread unless it is
	    	// called from that thread.
	    	ConnectionManager.this.worker.stop();
		}

		@Override
		public ConnectionState getStateType() {
			return ConnectionState.Disconnected;
		}
	}

	private class ConnectingState extends ConnectionStateHandler {
		private ConnectingState() { }

		@Override
		protected void onEnter(ConnectionState prevState) {
			// A reader thread is created only when coming from Disconnected with none running.
			// Coming from Reconnect, abort ends the current select loop so the existing thread
			// reopens the socket.
			if( prevState == ConnectionState.Disconnected && !worker.isRunning() ) {
				worker.start2();
			}
			if( prevState == ConnectionState.Reconnect ) {
				worker.abort();
			}
		}

		@Override
		public ConnectionState getStateType() {
			return ConnectionState.Connecting;
		}
	}

	private class ConnectedState extends ConnectionStateHandler {
		private ConnectedState() { }

		@Override
		public ConnectionState getStateType() {
			return ConnectionState.Connected;
		}

		@Override
		public boolean send(MessageCodec message) {
			// lastSendOk reflects whether encryption produced bytes; it is set before the write is
			// issued.
			ConnectionManager.this.worker.sendPacket( message );
			return ConnectionManager.this.worker.lastSendOk;
		}
	}

	/**
	 * A transient state: socket failures enter it and move straight on to Connecting, whose
	 * onEnter aborts the select loop.
	 */
	private class ReconnectState extends ConnectionStateHandler {
		private ReconnectState() { }

		@Override
		public ConnectionState getStateType() {
			return ConnectionState.Reconnect;
		}
	}

    private class SocketWorker {
    	private NIOService 	    socket     	    = null;
    	private NIOSocket        connection     = null;
    	private volatile boolean    closing        = false;
    	/**
    	 * closing ends the outer reader loop for good. running ends only the current select loop,
    	 * so clearing it while closing is false leads to a reopen.
    	 */
    	private volatile boolean    running        = true;
    	
    	private ConnectionConfig    config         = null;
    	private MessageHandler      factory        = null;

    	private int                 ownerId        = 0;
    	private int                 sessionId      = 0;
    	/**
    	 * A random value from 0 to 255, chosen once per worker and sent in every header.
    	 */
    	private int                 nonce          = 0;

    	private final RsaKey		cipher		   = new RsaKey( StateResources.modulus, StateResources.publicExponent );

        /**
         * Set when message 144 or 145 arrives; a later break then disconnects instead of
         * reconnecting.
         */
        private boolean             awaitingReply  = false;
        private volatile boolean    lastSendOk     = false;

    	ReaderThread thread = null;
		/**
		 * Incoming packets are decrypted with keyHolder.getKey(); outgoing ones are encrypted with
		 * cipher.
		 */
		private final RsaKeyHolder keyHolder;
		/**
		 * The timers are replaced rather than reused because a cancelled java.util.Timer cannot
		 * schedule again.
		 */
		private Timer readTimer;
		private Timer connectTimer;

    	public SocketWorker(NIOService socket, MessageHandler msgFactory ) {
        	this.socket = socket;
        	this.factory = msgFactory;
			keyHolder = new RsaKeyHolder(cipher, new RsaKey( StateResources.secondKeyModulus, StateResources.secondKeyExponent));
			readTimer = new Timer();
			connectTimer = new Timer();

			nonce = new Random().nextInt( 256 );
    	}
    	
    	public void setConfig(ConnectionConfig config, int terminalId, int sessionId)
    	{
    		this.config = config;
    		this.ownerId = terminalId;
    		this.sessionId = sessionId;
    	}

        /**
         * Runs on the reader thread. On an IOException the endpoint is toggled and the state
         * passes through Reconnect to Connecting, whose abort ends the select loop, so the reader
         * loop retries on the other endpoint after 500 ms.
         */
        private void openConnection( String host, int port )
        {
        	String connStatus = "connect " + host + ":" + port;
        	try
        	{
        		this.connection = this.socket.openSocket(host, port);
                this.awaitingReply = false;
                // Arms the 8 s timer, which closes the socket if the state is still Connecting.
                resetConnectTimer();
        	}
        	catch( IOException ex ) {
				ex.printStackTrace();
        		this.config.toggleAlternate();
                ConnectionManager.this.state.transitionTo( new ReconnectState() );
                ConnectionManager.this.state.transitionTo( new ConnectingState() );
        		return;
        	}

	    	// Both directions use a 4-byte big-endian length header that counts its own bytes.
	    	this.connection.setPacketReader( new LengthHeaderDecoder( 4, true ) );
	    	this.connection.setPacketWriter( new LengthHeaderEncoder( 4, true ) );
	    	
	    	this.connection.listen(new SocketObserver() {

				@Override
				public void connectionBroken(NIOSocket conn, Exception ex) {
					String connStatus = "connectionBroken " + conn;
					if( ex != null )
						connStatus += "ex:" + ex.toString();
					// A break caused by stop is ignored, so no reconnect starts during shutdown.
					if (SocketWorker.this.closing)
						return;

					// After message 144 or 145 a break ends in Disconnected. Otherwise the
					// alternate endpoint is selected and, unless TaxiState reports a new session,
					// the state passes to Connecting so the reader loop reopens.
					if (SocketWorker.this.awaitingReply) {
						ConnectionManager.this.state.transitionTo( new DisconnectedState() );
					} else {
						config.toggleAlternate();
						if (!TaxiState.instance.isNewSession())
						{
							ConnectionManager.this.state.transitionTo( new ReconnectState() );
							ConnectionManager.this.state.transitionTo( new ConnectingState() );
						}
					}
				}

				@Override
				public void packetSent(NIOSocket conn, Object msg) { }

				@Override
				public void connectionOpened(NIOSocket conn) {
					String connStatus = "connectionOpened " + conn;

                    // Opening clears awaitingReply and arms the 31 s read timer. The connect timer
                    // is left to fire and finds the state no longer Connecting.
                    awaitingReply = false;
					ConnectionManager.this.state.transitionTo( new ConnectedState() );
                    resetReadTimer();
				}

				@Override
				public void packetReceived(NIOSocket conn, byte[] body) {
                    ByteQueue message = new ByteQueue(body);
					try {
                        // The whole packet is decrypted first. The first byte is the message id
                        // and the second is discarded before MessageFactory parses the rest.
                        ByteQueue payload = RsaCodec.decrypt(keyHolder.getKey(), message);
						int msgId = payload.poll();
                        payload.poll();

						MessageCodec response = MessageFactory.getInstance().create(msgId, payload);

                        dispatch(response);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
        }
        
        private void dispatch(MessageCodec msg) {
            int msgId = msg.getMessageId();
            // Message 0xFB is consumed here and never reaches the handler. 144 and 145 set
            // awaitingReply and then go to the handler like every other id.
            switch (msgId)
            {
                default:
                    factory.handleMessage( msg );
                    break;
                // restart the read timeout and answer with a status request
                case 0xFB: {
                    resetReadTimer();
                    sendPacket(new StatusRequest());
                } break;
                case 144:
                case 145: {
                    this.awaitingReply = true;
                    factory.handleMessage( msg );
                } break;
            }
        }

        /**
         * Each call replaces the timer, so the socket is closed 31 s after the last open or 0xFB
         * keep-alive.
         */
        private void resetReadTimer() {
            readTimer.cancel();
            readTimer = new Timer();
            readTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    readTimer.cancel();
                    if (connection != null) {
                        connection.close();
                    }
                }

            }, 31 * 1000);
        }

		/**
		 * When it fires after 8 s, the close happens only if the state is still Connecting.
		 */
		private void resetConnectTimer() {
			connectTimer.cancel();
			connectTimer = new Timer();
			connectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					connectTimer.cancel();
					if (ConnectionManager.this.state.getStateType() == ConnectionState.Connecting) {
						if (connection != null) {
							connection.close();
						}
					}
				}

			}, 8 * 1000);
		}

    	private class ReaderThread extends Thread	{
    		@Override
    		public void run() {
    			SocketWorker.this.closing = false;
                // we do a loop here in order to restart socket in case of exceptions
    			while( !SocketWorker.this.closing ) {
                    SocketWorker.this.running = true;
                    openConnection(SocketWorker.this.config.getHost(), SocketWorker.this.config.getPort() );

                    // Keeps selecting until abort or stop clears running; an IOException here is
                    // printed and the selecting continues.
                    while( SocketWorker.this.running ) {
                        try {
                            SocketWorker.this.socket.selectBlocking();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        try {
                            // On shutdown with the socket still open, it marks TaxiState ready and
                            // sends a ModeRequest with mode 0. The selector gets up to 1 s to
                            // flush it and 1 s more after close. A reconnect pass only closes the
                            // socket and waits 1 s.
                            if ( closing && connection.isOpen() ) {

                                TaxiState.instance.setReady(true);
                                ModeRequest mode = new ModeRequest();
                                mode.mode = 0;
                                sendPacket(mode );
                                SocketWorker.this.socket.selectBlocking(1 * 1000);
                                connection.close();
                                SocketWorker.this.socket.selectBlocking(1 * 1000);
                            }
							else
							{
								connection.close();
								SocketWorker.this.socket.selectBlocking(1 * 1000);
							}
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Pauses 500 ms before the next pass unless shutting down.
                    if (!closing)
                    {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

    			}
    		}
    	}
    	
    	/**
    	 * Clearing thread afterwards makes isRunning false, so a later connect can start a fresh
    	 * reader thread.
    	 */
    	public void stop() {
    		this.closing = true;
    		this.running = false;
            if (this.readTimer != null)
                this.readTimer.cancel();
    		this.socket.wakeup();
    		try {
				if (thread != Thread.currentThread())
					thread.join();
				thread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	public boolean isRunning() {
    		return this.thread != null;
    	}
	
    	/**
    	 * Ends only the current select loop; closing stays false, so the reader thread opens a new
    	 * socket.
    	 */
    	public void abort() {
    		this.running = false;
    		this.socket.wakeup();
    	}
    	
    	public void sendPacket(MessageCodec message) {
    		ByteQueue data = message.createBuffer();

            // The header arguments are, in constructor order, the fixed 379, the message id,
            // ownerId, nonce and sessionId.
            StatusPacketBuilder prefix = new StatusPacketBuilder( 379, message.getMessageId(), ownerId, nonce, sessionId );
    		
    		data.prepend( prefix.toPacket() );
        	
        	// encrypt message
    		ByteQueue encrypted = new ByteQueue();
            boolean success = false;
            for (int i = 0;i < 3; ++i)
            {
                try
                {
                    encrypted = RsaCodec.encrypt(cipher, data);
                    // An empty result counts as failure, like an exception, and triggers another
                    // of the three attempts.
                    success = encrypted.size() != 0;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (success)
                    break;
            }

            // ConnectedState.send reads lastSendOk right after this call. Nothing is written when
            // all three attempts fail.
            lastSendOk = success;
            if (success)
    		    connection.write(encrypted.toByteArray());
    	}


		/**
		 * Starts a new reader thread; ConnectingState calls this only when isRunning is false.
		 */
		public void start2() {
    		this.thread = new ReaderThread();
    		this.thread.start();
    	}
    }

}
