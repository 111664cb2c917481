/*
 * Drives DefaultSteps in HtmlUnit, with JavaScript on, over a page written to a temp directory,
 * and calls getResponse on the in-memory server and on a closed port; each step returns a result
 * whose status is checked.
 */
package com.draralio.customfunc.step;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draralio.customfunc.result.ResultConstant;
import com.draralio.customfunc.WithAgentServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

class DefaultStepsTest extends WithAgentServer {

    @TempDir
    Path dir;

    @Test
    void browserStepsOnALocalPage() throws Exception {
        // The handlers write into #out, so the effect of a click or of Enter (keyCode 13) can be
        // read back.
        Path page = Files.writeString(dir.resolve("page.html"), "<html><body>"
                + "<input onkeydown=\"if (event.keyCode == 13) document.getElementById('out').textContent = 'entered ' + this.value\">"
                + "<button onclick=\"document.getElementById('out').textContent = 'clicked'\">Go</button>"
                + "<p id=\"out\"></p></body></html>");
        DefaultSteps steps = new DefaultSteps();
        steps.setDriver(new HtmlUnitDriver(true));
        try {
            assertEquals(ResultConstant.SUCCESS, steps.navigateTo(page.toUri().toString()).getStatus());
            assertEquals(ResultConstant.SUCCESS, steps.click("//button").getStatus());
            assertEquals("clicked", steps.getDriver().findElement(By.id("out")).getText());
            assertEquals(ResultConstant.SUCCESS, steps.enterValueUsingJAvaScript("//input", "Ann").getStatus());
            assertEquals(ResultConstant.SUCCESS, steps.enterKeyword().getStatus());
            // The text proves that the value was set in the input and that an Enter keydown
            // reached it.
            assertEquals("entered Ann", steps.getDriver().findElement(By.id("out")).getText());

            // Missing elements give FAILURE results rather than exceptions.
            assertEquals(ResultConstant.FAILURE, steps.click("//a").getStatus());
            assertEquals(ResultConstant.FAILURE, steps.enterValueUsingJAvaScript("//textarea", "x").getStatus());
        } finally {
            steps.getDriver().quit();
        }
    }

    @Test
    void getResponse() throws Exception {
        // The server answers this bare path with 404, so SUCCESS means that an answer arrived,
        // whatever its status.
        assertEquals(ResultConstant.SUCCESS, new DefaultSteps().getResponse(server.getUrl() + "/api/agents/").getStatus());
        int closedPort;
        // The port is free while bound and closed afterwards, so nothing listens there and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(ResultConstant.FAILURE, new DefaultSteps().getResponse("http://localhost:" + closedPort + "/").getStatus());
    }
}
