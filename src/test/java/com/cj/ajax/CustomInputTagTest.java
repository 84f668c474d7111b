/*
 * Unit tests that render CustomInputTag against a mocked PageContext. The mock keeps page-scope
 * attributes in a real HashMap and sends written strings to a StringWriter, so state one render
 * stores is seen by later renders in the same test. JUnit builds a new instance per test, and
 * @Before builds a new mock, so each test starts with an empty page scope. The tests cover the
 * helper script being written once per page, ids taken from the page counter, url versus
 * urlFunction, attribute escaping, tag reuse and the missing-URL error.
 */
package com.cj.ajax;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import org.junit.Before;
import org.junit.Test;

public class CustomInputTagTest {
  /**
   * Prefix the tag puts before generated ids: the input gets KEY plus the counter, and related
   * names add L, H or E.
   */
  private static final String KEY="jxcstnpttgcj2006";
  private final Map<String,Object> pageScope=new HashMap<>();
  private final StringWriter out=new StringWriter();
  private PageContext pageContext;

  @Before
  public void newPage() throws Exception {
    pageContext=mock(PageContext.class);
    // Only PAGE_SCOPE calls are stored; other scopes fall through to Mockito's do-nothing default.
    doAnswer(a -> pageScope.put(a.getArgument(0), a.getArgument(1)))
      .when(pageContext).setAttribute(anyString(), any(), eq(PageContext.PAGE_SCOPE));
    when(pageContext.getAttribute(anyString(), eq(PageContext.PAGE_SCOPE)))
      .thenAnswer(a -> pageScope.get(a.getArgument(0)));
    JspWriter writer=mock(JspWriter.class);
    // Only write(String) is captured; any other writer method does nothing on the mock.
    doAnswer(a -> { out.write((String)a.getArgument(0)); return null; })
      .when(writer).write(anyString());
    when(pageContext.getOut()).thenReturn(writer);
  }

  private String render(CustomInputTag tag) throws JspException {
    // Clears earlier output so each render returns only its own HTML, while the page scope keeps
    // its state.
    out.getBuffer().setLength(0);
    tag.setPageContext(pageContext);
    // Only doEndTag is called, so the tag must produce all of its output there.
    tag.doEndTag();
    return out.toString();
  }

  private static CustomInputTag tag(String url) {
    CustomInputTag tag=new CustomInputTag();
    tag.setUrl(url);
    return tag;
  }

  @Test
  public void helperScriptOnceAndIdsFromThePageCounter() throws Exception {
    String first=render(tag("a.xml"));
    CustomInputTag named=tag("a.xml");
    named.setId("city");
    String second=render(named);
    String third=render(tag("a.xml"));

    assertTrue(first.contains("function cjAjaxEngine("));
    assertFalse(second.contains("function cjAjaxEngine("));
    assertFalse(third.contains("function cjAjaxEngine("));
    assertTrue(first.contains("id=\""+KEY+"0\""));
    assertTrue(first.contains("<div id=\""+KEY+"0L\""));
    assertTrue(second.contains("id=\"city\""));
    assertTrue(second.contains("function popupcityM("));
    // The named tag still used counter value 1, so the third unnamed tag gets 2 rather than 1.
    assertTrue(third.contains("id=\""+KEY+"2\""));
  }

  @Test
  public void urlIsALiteralUrlFunctionIsCalledAndUrlWins() throws Exception {
    CustomInputTag function=new CustomInputTag();
    function.setUrlFunction("listUrl");
    function.setBeforeAction("before");
    function.setAfterAction("after");
    // urlFunction is written as a call, before and after as bare names.
    assertTrue(render(function).contains("cjAjaxEngine(listUrl()," +
      KEY+"0H,"+KEY+"0E,before,after);"));

    CustomInputTag both=tag("a.xml");
    both.setUrlFunction("listUrl");
    String html=render(both);
    // With both set, url is written as a quoted literal, the function is ignored and the unset
    // actions become null.
    assertTrue(html.contains("cjAjaxEngine('a.xml',"+KEY+"1H,"+KEY+"1E,null,null);"));
    assertFalse(html.contains("listUrl()"));
  }

  @Test
  public void attributesAreEscaped() throws Exception {
    CustomInputTag tag=tag("a.xml");
    tag.setName("n<\"'&>");
    tag.setClassName("c\"x");
    tag.setStyle("color:'red'");
    tag.setSize("3\"");
    tag.setValue("O'Neil & 100%");
    tag.setListClassName("l<b>");
    String html=render(tag);
    // Expected encodings: < to &lt;, " to &quot;, ' to &#39;, & to &amp;, > to &gt;; % stays as
    // is.
    assertTrue(html.contains("<input type=\"text\" name=\"n&lt;&quot;&#39;&amp;&gt;\" id=\""+
      KEY+"0\" class=\"c&quot;x\" style=\"color:&#39;red&#39;\" size=\"3&quot;\"" +
      " value=\"O&#39;Neil &amp; 100%\""));
    assertTrue(html.contains("<div id=\""+KEY+"0L\" class=\"l&lt;b&gt;\" style="));
  }

  @Test
  public void reusedHandlerStartsFromTheDefaults() throws Exception {
    CustomInputTag tag=tag("a.xml");
    tag.setId("first");
    tag.setSize("9");
    tag.setImg("other.png");
    render(tag);
    tag.setUrlFunction("listUrl");
    // Reusing one tag object: the values set before the first render must not carry over, so this
    // render gets counter id 1, the default down.jpg image, no size attribute and no url, which
    // leaves urlFunction to be used.
    String html=render(tag);
    assertTrue(html.contains("id=\""+KEY+"1\""));
    assertTrue(html.contains("cjAjaxEngine(listUrl(),"));
    assertTrue(html.contains("src=\"down.jpg\""));
    assertFalse(html.contains("first"));
    assertFalse(html.contains("size="));
    assertFalse(html.contains("a.xml"));
  }

  @Test
  public void neitherUrlNorUrlFunctionFails() {
    try {
      // A tag with neither url nor urlFunction must throw from doEndTag before the assertion is
      // reached.
      render(new CustomInputTag());
      fail();
    } catch (JspException e) {
      assertEquals("You have to provide either url or urlFunction attribute", e.getMessage());
    }
  }
}
