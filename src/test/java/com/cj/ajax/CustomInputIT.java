/*
 * Integration tests that load the running example page with HtmlUnit, click its image buttons and
 * check what the page's background requests produce. clickImage clicks the image at a given
 * position and waits for scripts to finish, and list checks that the div at a given position is
 * visible and returns its text. The first test fills and picks from the first list, then fills the
 * second. The second test redirects every .xml request to a missing file and expects exactly one
 * alert.
 */
package com.cj.ajax;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.Test;

/** Drives the example page served by the Jetty plugin during mvn verify. */
public class CustomInputIT {
  /**
   * The port comes from the jetty.http.port system property and falls back to 8080 when it is
   * unset.
   */
  private static final String PAGE=
    "http://localhost:"+System.getProperty("jetty.http.port", "8080")+"/";

  private static HtmlPage clickImage(WebClient client, HtmlPage page, int index)
      throws IOException {
    // Images are taken in document order, so index 0 is the first img; get() throws if there are
    // fewer images than index+1.
    page.getByXPath("//img").stream().skip(index).findFirst()
      .map(HtmlElement.class::cast).get().click();
    // Waits up to five seconds so the asynchronous request and list building finish before the
    // caller asserts; the page passed in is returned.
    client.waitForBackgroundJavaScript(5000);
    return page;
  }

  private static String list(HtmlPage page, int index) {
    DomElement div=page.getElementsByTagName("div").get(index);
    // Visibility is checked first, so a list that filled but stayed hidden still fails.
    assertTrue(div.getAttribute("style").contains("visibility: visible"));
    return div.asNormalizedText();
  }

  @Test
  public void listFillsAndAnEntryIsPicked() throws Exception {
    try (WebClient client=new WebClient()) {
      HtmlPage page=clickImage(client, client.getPage(PAGE), 0);
      // The third entry shows that an apostrophe, ampersand and percent sign reach the list text
      // unchanged.
      assertEquals("Ann Smith\nBob Jones\nO'Neil & 100%", list(page, 0));
      DomElement bob=page.getElementsByTagName("li").get(1);
      assertEquals("vip", bob.getAttribute("class"));
      assertEquals("color:red", bob.getAttribute("style"));

      // Picking an entry must copy its text into the input named person and hide the first list
      // again.
      page.getAnchorByText("O'Neil & 100%").click();
      client.waitForBackgroundJavaScript(5000);
      assertEquals("O'Neil & 100%", page.<HtmlInput>getElementByName("person").getValue());
      assertTrue(page.getElementsByTagName("div").get(0).getAttribute("style")
        .contains("visibility: hidden"));

      clickImage(client, page, 1);
      assertEquals("Lisbon\nOslo\nQuebec", list(page, 1));
      // The log holds both messages, so the second list's load must report its start and its end.
      assertEquals("Loading cities... Cities loaded.",
        page.getElementById("log").asNormalizedText());
    }
  }

  @Test
  public void failedAnswerAlerts() throws Exception {
    try (WebClient client=new WebClient()) {
      List<String> alerts=new ArrayList<>();
      client.setAlertHandler(new CollectingAlertHandler(alerts));
      // The wrapper installs itself as the client's connection when constructed, so no assignment
      // is needed.
      new WebConnectionWrapper(client) {
        public WebResponse getResponse(WebRequest request) throws IOException {
          if (request.getUrl().getPath().endsWith(".xml"))
            request.setUrl(new URL(PAGE+"missing.xml"));
          return super.getResponse(request);
        }
      };
      clickImage(client, client.getPage(PAGE), 0);
      assertEquals("[Could not get data from the server]", alerts.toString());
    }
  }
}
