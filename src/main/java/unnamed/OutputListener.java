/*
 * Callback that receives a PacketQueue when its packets are ready.
 */
package unnamed;

public interface OutputListener
{
    void onPacketsReady(PacketQueue queue);
}
