package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * queue holds packets waiting to be encoded. acknowledged keeps sent non-id packets by id until
 * they are taken or requeued. pending maps ids to batch requests.
 */
public class PacketQueue
{
    //
    // Instance fields
    //
    private final LinkedList<Object> queue;

    private final Hashtable<Integer, Packet> acknowledged;
    private final Hashtable<Integer, BatchRequest> pending;

    public PacketQueue()
    {
        queue = new LinkedList<Object>();
        acknowledged = new Hashtable<Integer, Packet>();
        pending = new Hashtable<Integer, BatchRequest>();
    }

    /**
     * Retrieve a {@link BatchRequest} stored using the provided identifier.
     *
     * @param id identifier to use to retrieve the item
     * @return null if not found
     */
    public BatchRequest getResponse(int id)
    {
        return pending.get(id);
    }

    public boolean hasResponse(int id)
    {
        return pending.containsKey(id);
    }

    public int[] drainResponseIds(int id)
    {
        synchronized (pending)
        {
            // Throws NullPointerException when no request is stored under id. clearFrom gets the
            // map while its lock is held.
            BatchRequest holder = pending.get(id);
            int[] dataIds = holder.getIds();
            holder.clearFrom(pending);
            return dataIds;
        }
    }

    public void putResponse(int index, BatchRequest holder)
    {
        pending.put(index, holder);
    }

    /**
     * Used to get the message with the corresponding id.
     *
     * @param id
     * @return the corresponding message if it exists
     */
    public Packet takeMessage(int id)
    {
        Packet message;
        synchronized (acknowledged)
        {
            // A packet with its flag set stays in the map after being taken. Any other packet is
            // removed on the first take.
            if ((message = acknowledged.get(id)) != null && !message.isFlag())
            {
                acknowledged.remove(id);
            }
        }
        return message;
    }

    /**
     * Used to remove the message with the corresponding id from the map
     *
     * @param id
     */
    public void removeMessage(int id)
    {
        acknowledged.remove(id);
    }

    /**
     * Used to get the message with the corresponding id without removing it.
     *
     * @param id
     * @return the corresponding message if it exists
     */
    public Packet peekMessage(int id)
    {
        return acknowledged.get(id);
    }

    /**
     * Adds a packet to the queue
     *
     * @param packet
     */
    public final void enqueue(Packet packet)
    {
        synchronized (queue)
        {
            queue.add(packet);
        }
    }

    /**
     * Puts the messages waiting for acknowledgement back in the queue
     */
    public void requeueAcknowledged()
    {
        // Pending requests are cancelled first. Sent packets then go to the tail, after anything
        // already queued, in Hashtable order rather than send order.
        closeResponses();
        synchronized (queue)
        {
            Enumeration<Packet> elements = acknowledged.elements();
            while (elements.hasMoreElements())
            {
                queue.add(elements.nextElement());
            }
            acknowledged.clear();
        }
    }

    /**
     * Used to remove the first message that matches the id
     *
     * @param id
     * @return the removed message id
     */
    public int removeFirstMatching(int id)
    {
        // Only the first packet with the id is dropped, and the rest keep their order. Returns -1
        // when none matches.
        synchronized (queue)
        {
            List<Packet> messages = new ArrayList<Packet>();
            int messageId = -1;
            while (queue.isEmpty() == false)
            {
                Packet message = (Packet) queue.removeFirst();
                if (messageId != -1)
                {
                    messages.add(message);
                }
                else
                {
                    if (message.getId() == id)
                    {
                        messageId = id;
                    }
                    else
                    {
                        messages.add(message);
                    }
                }
            }
            for (int index = 0; index < messages.size(); index++)
            {
                queue.add(messages.get(index));
            }
            return messageId;
        }
    }

    public String encodeToString() throws IOException
    {
        String result = null;
        byte[] buffer = null;
        synchronized (queue)
        {
            if (queue.isEmpty())
            {
                // Returns null when nothing is queued.
                return result;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dOut = new DataOutputStream(out);
            while (queue.isEmpty() == false)
            {
                // Encoding empties the queue. A later packet with the same id replaces an earlier
                // one in acknowledged.
                Packet packet = (Packet) queue.removeFirst();
                packet.write(dOut);
                if (packet instanceof IdPacket == false) // Non-Id messages are kept so they can be requeued
                {
                    acknowledged.put(packet.getId(), packet);
                }
            }
            buffer = out.toByteArray();
        }
        // Encodes with true first, then checks that decoding gives back the same bytes. If not, it
        // falls back to false. This runs outside the lock.
        result = ByteEncoder.encode(buffer, true);
        if (Arrays.equals(buffer, ByteEncoder.decode(result)) == false)
        {
            result = ByteEncoder.encode(buffer, false);
        }
        return result;
    }

    private void closeResponses()
    {
        synchronized (pending)
        {
            Enumeration<BatchRequest> elements = pending.elements();
            while (elements.hasMoreElements())
            {
                elements.nextElement().cancel();
            }
        }
    }
}
