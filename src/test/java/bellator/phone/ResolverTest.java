/*
 * Checks the resolver list preference and what the USB tether's DHCP hands out. A known choice
 * sets the summary to its entry. An unknown one is refused and leaves value and summary as they
 * were. A DHCP request from the computer is answered with an ACK naming the chosen resolver's two
 * servers.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    @Test
    public void choiceShowsUnknownIsRefusedAndDhcpHandsItsServers() throws Exception {
        PhoneHost host = PhoneHost.start(true);
        host.choose("resolver", "google");
        // Index 1 of the entries is the label expected for the "google" value.
        String google = host.screen.getResources().getStringArray(eu.bellator.pro.R.array.resolver_entries)[1];
        assertEquals(google, host.summary("resolver"));
        // The listener rejects a value outside the list, so choose never calls setValue.
        host.choose("resolver", "nowhere");
        assertEquals(google, host.summary("resolver"));
        assertEquals("google", ((android.preference.ListPreference) host.screen.findPreference("resolver")).getValue());

        host.click("usb");
        host.await(() -> host.checkBox("usb").isChecked());
        Packets computer = PhoneHost.connectUsb(Packets.TUNNEL);
        // Broadcast Ethernet frame of type IPv4 carrying the DHCP message, as a computer sends it
        // before it has an address.
        computer.send(Packets.frame(0xFFFFFFFFFFFFL, Packets.COMPUTER_MAC, 0x800, Packets.dhcp(3, 31,
                DhcpArpTest.REQUESTED, DhcpArpTest.SERVER_ID)));
        byte[] frame = computer.takeFrame(5000);
        assertNotNull(frame);
        // Drops the 14-byte Ethernet header so the options parse from the IP packet.
        byte[] ack = Arrays.copyOfRange(frame, 14, frame.length);
        assertArrayEquals(new byte[] {5}, Packets.dhcpOptions(ack).get(53));
        assertArrayEquals(new byte[] {8, 8, 8, 8, 8, 8, 4, 4}, Packets.dhcpOptions(ack).get(6));
        computer.close();
        host.stop();
    }
}
