/*
 * Runs a background read loop that pulls packets from openInput and routes each one by its first
 * byte to a PacketHandler method. An IOException raised while the loop should still run leads to
 * one of three outcomes. If the handler reports ready, the loop waits for a retry and exits. If
 * getState() returns 2, pending dirty records are flushed to the listener and onReconnectState is
 * called. Otherwise handleFailure runs. Any other exception is printed and the loop continues, and
 * subclasses supply the stream, state checks and recovery hooks.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public abstract class MessageReader extends ExclusiveTask
{
    //
    // Instance fields.
    //
    private final PacketHandler options;

    public MessageReader(PacketHandler options)
    {
        this.options = options;
    }

    @Override
    protected final void execute()
    {
        // The loop runs while isActive() is false and isRunning() is true. Both are checked again
        // inside the IOException handler, so a condition that changed during a blocking read skips
        // the recovery steps.
        while (!isActive() && isRunning())
        {
            try
            {
                // Read the incoming data packet.
                final ProtocolInputStream message = openInput();

                // Send the packet for processing.
                dispatchMessage(message.readByte(), message);
            }
            catch (final IOException ex)
            {
                if (!isActive() && isRunning())
                {
                    // When options.isReady() is true, execute waits once through waitForRetry and
                    // then leaves the loop. This happens even if that wait was interrupted, and
                    // the failed read is not retried here.
                    if (options.isReady())
                    {
                        try
                        {
                            waitForRetry();
                        }
                        catch (InterruptedException iee)
                        {
                            System.out.println("Unexpected error in SwsAPI. (Possible cause: unhandled exception thrown by listeners) : ");
                            iee.printStackTrace();
                        }
                        break;
                    }
                    // For state 2, each dirty record is published in turn, and a listener's
                    // RuntimeException is printed so the remaining records still get published.
                    // The list is then cleared, and onReconnectState receives true only when the
                    // failure was an EOFException.
                    if (this.getState() == 2)
                    {
                        for (final SymbolTable dataList : options.dirtyRecords)
                        {
                            try
                            {
                                options.getListener().publish(dataList);
                            }
                            catch (final RuntimeException re)
                            {
                                System.out.println("Unexpected error in SwsAPI. (Possible cause: unhandled exception thrown by listeners) : ");
                                re.printStackTrace();
                            }
                        }
                        options.dirtyRecords.clear();

                        this.onReconnectState(ex instanceof EOFException);
                    }
                    else
                    {
                        // Any state other than 2 hands the failure to the subclass, and the loop
                        // then continues if its conditions still hold.
                        handleFailure();
                    }
                }
            }
            catch (final Exception e)
            {
                // We must make sure that any other exceptions thrown does not kill the API. One major cause is unhandled exception in the listeners.
                System.out.println("Unexpected error in SwsAPI. (Possible cause: unhandled exception thrown by listeners) : ");
                e.printStackTrace();
            }
        }
    }

    protected abstract boolean isActive();

    protected abstract ProtocolInputStream openInput();

    protected abstract void onReconnectState(boolean isOpen);

    protected abstract int getState();

    /**
     * Type bytes 2, 4, 6, 8, 13 and 15 through 35 each map to one handler. Any other value falls
     * to default, leaving the packet body unread.
     */
    private void dispatchMessage(byte typeByte, ProtocolInputStream in) throws IOException
    {
        switch (typeByte)
        {
            case 2:
                options.handleUpdate(in);
                break;
            case 4:
                options.handleDetails(in);
                break;
            case 6:
                options.handleLevel(in);
                break;
            case 8:
                options.handleTick(in);
                break;
            case 13:
            {
                options.handleMetadata(in);
                break;
            }
            case 15:
                options.handleChain(in);
                break;
            case 16:
                options.handleClose(in);
                break;
            case 17:
                options.handleInfo(in);
                break;
            case 18:
                options.handleReady(in);
                break;
            case 19:
                options.handleAlerts(in);
                break;
            case 20:
                options.handleLabel(in);
                break;
            case 21:
                options.readEvents(in);
                break;
            case 22:
                options.handleValueEvent(in);
                break;
            case 23:
                options.handleRate(in);
                break;
            case 24:
                options.readSchema(in);
                break;
            case 25:
                options.handleSymbol(in);
                break;
            case 26:
                options.handleCatalog(in);
                break;
            case 27:
                options.handleText(in);
                break;
            case 28:
                options.handleMapUpdate(in);
                break;
            case 29:
                options.handleBatch(in);
                break;
            case 30:
                options.handleGroup(in);
                break;
            case 31:
                options.handleMonitorValues(in);
                break;
            case 32:
                options.handleSnapshot(in);
                break;
            case 33:
                options.handleBasket(in);
                break;
            case 34:
                options.handleNotice(in);
                break;
            case 35:
                options.handleRemove(in);
                break;
            default:
                break;
        }
    }

    protected abstract void waitForRetry() throws InterruptedException;

    protected abstract void handleFailure();
}
