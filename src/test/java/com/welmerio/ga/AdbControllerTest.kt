package com.welmerio.ga

import android.content.Context
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AdbController against the stand-in device, stubs/adbd.py, on loopback. */
@RunWith(RobolectricTestRunner::class)
class AdbControllerTest {
    private lateinit var adbd: Process
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val port = freePort()
    private val pairPort = freePort()

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before
    fun startDevice() {
        adbd = ProcessBuilder("python3", "stubs/adbd.py", "--port", "$port", "--pair-port", "$pairPort", "--code", "123456")
            .redirectErrorStream(true).start()
        adbd.inputStream.bufferedReader().readLine()
        AdbController.reset(ctx)
    }

    @After
    fun stopDevice() {
        AdbController.reset(ctx)
        adbd.destroy()
    }

    @Test
    fun pairConnectAndRunShell() {
        AdbController.pair(ctx, "127.0.0.1", pairPort, "123456")
        assertEquals("connected 127.0.0.1:$port", AdbController.connect(ctx, "127.0.0.1", port))
        assertEquals("hi\n", AdbController.shell(ctx, "echo hi"))
        assertEquals("你好\n", AdbController.shell(ctx, "echo 你好"))
        val s = AdbController.status(ctx)
        assertTrue(s.connected && s.paired)
        assertEquals(port, s.port)

        // Port 0 reconnects through the saved port.
        assertEquals("connected 127.0.0.1:$port", AdbController.connect(ctx, "127.0.0.1", 0))
        val e = assertThrows(RuntimeException::class.java) {
            AdbController.shell(ctx, "head -c 5000 /dev/zero", maxBytes = 100)
        }
        assertTrue(e.message!!.contains("shell 输出超上限(100 字节"))
        assertFalse(AdbController.connected)

        assertEquals("bg", AdbController.shellDetached(ctx, "bg", "sleep 30"))
        assertTrue(AdbController.closeDetached("bg"))
        assertFalse(AdbController.closeDetached("bg"))

        AdbController.reset(ctx)
        val r = AdbController.status(ctx)
        assertFalse(r.paired || r.connected)
        assertEquals(0, r.port)
    }

    @Test
    fun wrongCodeIsRejectedAndUnpairedKeyCannotConnect() {
        val e = assertThrows(RuntimeException::class.java) { AdbController.pair(ctx, "127.0.0.1", pairPort, "000000") }
        assertTrue(e.message!!.startsWith("pair 失败"))
        assertThrows(RuntimeException::class.java) { AdbController.connect(ctx, "127.0.0.1", port) }
        assertNotNull(AdbController.lastError)
        assertFalse(AdbController.connected)
    }

    @Test
    fun shellTimesOutWithoutDroppingTheConnection() {
        AdbController.pair(ctx, "127.0.0.1", pairPort, "123456")
        AdbController.connect(ctx, "127.0.0.1", port)
        val e = assertThrows(RuntimeException::class.java) { AdbController.shell(ctx, "sleep 5", timeoutMs = 300) }
        assertTrue(e.message!!.startsWith("shell 超时(300ms)"))
        assertEquals("ok\n", AdbController.shell(ctx, "echo ok"))
    }
}
