/*
 * Tests ArpAdapter.read against this machine's /proc/net/arp and against temporary ARP and OUI
 * files. Those files are named through the DISCOVERY_ARP_TABLE and DISCOVERY_OUI_LIST environment
 * variables, set with libc's setenv via JNA because the JVM cannot change its own environment.
 * @After unsets both, so each test starts from the default tables.
 */
package com.torlatia.discovery

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** ArpAdapter.read() through the native stand-in (stubs/discovery), which reads the tables named here. */
class ArpAdapterTest {
    private interface LibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
        fun unsetenv(name: String): Int
    }

    private val libc = Native.load("c", LibC::class.java)

    @get:Rule val tmp = TemporaryFolder()

    private fun table(vararg rows: String) =
        tmp.newFile().apply {
            writeText("IP address       HW type     Flags       HW address            Mask     Device\n" +
                rows.joinToString("") { "$it\n" })
            // Overwrite 1 replaces any table path set earlier in the same test.
            libc.setenv("DISCOVERY_ARP_TABLE", path, 1)
        }

    @After
    fun defaults() {
        libc.unsetenv("DISCOVERY_ARP_TABLE")
        libc.unsetenv("DISCOVERY_OUI_LIST")
    }

    @Test
    fun readReturnsThisMachinesArpTable() {
        // Rows are kept only when bit 0x2 of their hex flags (a complete entry) is set. For
        // example, 0x2 and 0x6 pass and 0x0 does not. IP, HW address and device are then compared.
        val expected = File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .filter { it[2].removePrefix("0x").toInt(16) and 2 != 0 }
            .map { Triple(it[0], it[3], it[5]) }
        val rows = ArpAdapter.read().getOrThrow()
        // Vendors are printed but not asserted, since they depend on the machine's OUI list.
        rows.forEach { println("${it.ip}  ${it.mac}  ${it.iface}  ${it.ouiVendor}") }
        assertEquals(expected, rows.map { Triple(it.ip, it.mac, it.iface) })
    }

    @Test
    fun readJoinsEachCompleteRowToItsOuiVendor() {
        // The 0x0 row must be dropped. Of the kept rows only 00:22:72 has an entry in the list
        // below, so 0a:1b:2c gets a null vendor.
        table(
            "10.0.0.1         0x1         0x2         00:22:72:ab:cd:ef     *        wlan0",
            "10.0.0.9         0x1         0x0         00:00:00:00:00:00     *        wlan0",
            "10.0.0.7         0x1         0x6         0a:1b:2c:00:00:05     *        eth0",
        )
        val oui = tmp.newFile().apply {
            // OUI text with CRLF line ends, a non-ASCII vendor name that must come back unchanged,
            // and an indented continuation line that must not become a vendor.
            writeText("OUI/MA-L\t\tOrganization\r\n\r\n00-00-00   (hex)\t\tXEROX CORPORATION\r\n" +
                "000000     (base 16)\t\tXEROX CORPORATION\r\n\r\n00-22-72   (hex)\t\tSeñal Micro-Fuel Corp.\r\n" +
                "002272     (base 16)\t\tSeñal Micro-Fuel Corp.\r\n\t\t\t\tFerndale  WA  98248\r\n")
        }
        libc.setenv("DISCOVERY_OUI_LIST", oui.path, 1)

        assertEquals(
            listOf(
                ArpEntry("10.0.0.1", "00:22:72:ab:cd:ef", "wlan0", "Señal Micro-Fuel Corp."),
                ArpEntry("10.0.0.7", "0a:1b:2c:00:00:05", "eth0", null),
            ),
            ArpAdapter.read().getOrThrow(),
        )
    }

    @Test
    fun nativeFailuresComeBackAsFailedResults() {
        libc.setenv("DISCOVERY_ARP_TABLE", "/nonexistent/arp", 1)
        val unreadable = ArpAdapter.read().exceptionOrNull()
        assertTrue("$unreadable", unreadable is DiscoveryException.Network)
        assertTrue(unreadable!!.message!!.startsWith("cannot read ARP table /nonexistent/arp"))

        // A row of only two fields must fail as Parse rather than be skipped.
        table("10.0.0.1 0x1")
        val malformed = ArpAdapter.read().exceptionOrNull()
        assertTrue("$malformed", malformed is DiscoveryException.Parse)
        // The table file is the only file this test created in tmp, so single() gives its path.
        assertEquals("malformed ARP row in ${tmp.root.listFiles()!!.single().path}: 10.0.0.1 0x1", malformed!!.message)
    }
}
