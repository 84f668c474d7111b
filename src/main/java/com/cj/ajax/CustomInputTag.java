/*
 * A JSP tag that renders a text input, an image button and a hidden list box. Clicking the button
 * sends a GET request for XML and fills the box with the items that come back. Choosing an item
 * copies its value into the input. The setters store the tag attributes, and doEndTag writes the
 * whole markup at once. A page-scope counter makes only the first tag on a page write the shared
 * script helpers, and every tag writes its own functions, named from its id. dropData puts the
 * attributes back to their defaults after each render and on release.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CustomInputTag extends BodyTagSupport {
  /**
   * Key of the page-scope counter of rendered tags, and also the prefix of generated ids when no
   * id attribute is given.
   */
  private static final String CUSTOMINPUT="jxcstnpttgcj2006";
  /**
   * Tag attributes. dropData restores these same defaults, so a reused tag instance starts from
   * them again.
   */
  private String 
    name=null,
    id=null,
    className=null,
    style=null,
    size=null,
    value=null,
    listBorderWidth="1px",
    listBorderColor="black",
    listWidth="180px",
    listHeight="80px",
    listBackground=null,
    listClassName=null,
    url=null,
    urlFunction=null,
    img="down.jpg",
    beforeAction=null,
    afterAction=null,
    sBody=null;
  
  public void setName(String name) { this.name=name; }
  public String getName() { return name; }
  
  public void setId(String id) { this.id=id; }
  public String getId() { return id; }
  
  public void setClassName(String className) { this.className=className; }
  public String getClassName() { return className; }
  
  public void setStyle(String style) { this.style=style; }
  public String getStyle() { return style; }

  public void setSize(String size) { this.size=size; }
  public String getSize() { return size; }

  public void setValue(String value) { this.value=value; }
  public String getValue() { return value; }
  
  public void setListBorderWidth(String listBorderWidth) {
	this.listBorderWidth=listBorderWidth; 
  }
  public String getListBorderWidth() { return listBorderWidth; }
  
  public void setListBorderColor(String listBorderColor) {
	this.listBorderColor=listBorderColor; 
  }
  public String getListBorderColor() { return listBorderColor; }

  public void setListWidth(String listWidth) { this.listWidth=listWidth; }
  public String getListWidth() { return listWidth; }

  public void setListHeight(String listHeight) { this.listHeight=listHeight; }
  public String getListHeight() { return listHeight; }
  
  public void setListBackground(String listBackground) {
	this.listBackground=listBackground; 
  }
  public String getListBackground() { return listBackground; }
  
  public void setListClassName(String listClassName) {
	this.listClassName=listClassName; 
  }
  
  public void setUrl(String url) { this.url=url; }
  public String getUrl() { return url; }
  
  public void setUrlFunction(String urlFunction) { 
	this.urlFunction=urlFunction; 
  }
  public String getUrlFunction() { return urlFunction; }
  
  public void setImg(String img) { this.img=img; }
  public String getImg() { return img; }

  public void setBeforeAction(String beforeAction) {
	this.beforeAction=beforeAction;
  }

  public void setAfterAction(String afterAction) {
	this.afterAction=afterAction;
  }
  
  /**
   * Throws away any body content, so nothing between the start and end tags reaches the page, and
   * stops after one pass.
   */
  public int doAfterBody() throws JspException { 
    BodyContent bodyContent = getBodyContent();
    if (bodyContent != null) bodyContent.clearBody(); 
	return SKIP_BODY; 
  }

  public int doEndTag() throws JspException {
	StringBuffer buffer=new StringBuffer("");
	// One of the two is required. When both are set, url is used and urlFunction is ignored.
	if (url==null && urlFunction==null)
	  throw new JspException("You have to provide " +
	    "either url or urlFunction attribute");

	
	/** Create Java scripting for implementation of popup menus **/
	
	Integer counter=(Integer)this.pageContext
	  .getAttribute(CUSTOMINPUT, 
	    PageContext.PAGE_SCOPE);
	int count=0;
	boolean isFirst=false;
	// A missing counter leaves count at 0, which marks this as the first tag on the page.
	if (counter!=null) count=counter.intValue();
	// A tag without an id takes the count from before the increment. For example, the first such
	// tag gets the key plus "0" and the third gets the key plus "2".
	if (id==null) id=CUSTOMINPUT+count;
	/** Ensure Unique id **/
	String listId=id+"L";
	String popupName=id+"M";
	String handlerName=id+"H";
	String errorName=id+"E";
		
    // The count is stored before any output, so the next tag on the page sees it. Only the tag
    // that raises it from 0 to 1 writes the shared helpers.
    if (++count==1) isFirst=true;
	this.pageContext.setAttribute(CUSTOMINPUT,
      new Integer(count), PageContext.PAGE_SCOPE);
	if (isFirst){
	  buffer.append(getJavaScript());
	}
	buffer.append("<script language=\"JavaScript\" type=\"text/javascript\">");
    buffer.append("function "+errorName+"(){ alert('Could not get data from the server'); }");
	// The success handler turns each child of the XML root into a list item. Children with no
	// child nodes are skipped. The text of the first child node becomes the value, and any class
	// or style attributes are copied to both the li and the link.
	buffer.append("function "+handlerName+"(txt,xmlDom){");
	 buffer.append("root = xmlDom.documentElement;s='';");
	 buffer.append("if (root != null) {");
	 buffer.append("s+='<ul style=\"margin:5px;list-style:none;padding:5px;\">';");
	 buffer.append("items=root.childNodes;");
	 buffer.append("for (var i=0; i<items.length; i++) {");
     buffer.append("if (items[i].childNodes.length>0){");
     buffer.append("s+='<li';");
     buffer.append("sClass=items[i].getAttribute('class');");
     buffer.append("if (sClass!=null) s+=' class=\"'+cjEscapeHtml(sClass)+'\"';");
     buffer.append("sStyle=items[i].getAttribute('style');");
     buffer.append("if (sStyle!=null) s+=' style=\"'+cjEscapeHtml(sStyle)+'\"';");
     buffer.append("s1=items[i].childNodes[0].nodeValue;");
     buffer.append("s+=' value=\"'+cjEscapeHtml(s1)+'\"';");
     buffer.append("s+='>';");
     buffer.append("s+='<a';");
     buffer.append("if (sClass!=null) s+=' class=\"'+cjEscapeHtml(sClass)+'\"';");
     buffer.append("s+=' style=\"text-decoration:none;';");
     buffer.append("if (sStyle!=null) s+=cjEscapeHtml(sStyle);");
     // The link is a javascript: href calling setInputText(id, value, listId). The value goes
     // through cjEscapeJsArg so quotes or backslashes in it cannot end the string literal.
     buffer.append("s+='\" href=\"javascript:setInputText(\\'';");
     buffer.append("s+='"+id+"';");
     buffer.append("s+='\\',\\'';");
     buffer.append("s+=cjEscapeJsArg(s1);");
     buffer.append("s+='\\',\\'';");
     buffer.append("s+='"+listId+"';");
     buffer.append("s+='\\')\">';");
     buffer.append("s+=cjEscapeHtml(s1);");
     buffer.append("s+='</a></li>';");
	 buffer.append("}}");
	 // A null root leaves s empty, so the list is cleared.
	 buffer.append("s+='</ul>';} document.getElementById('"+listId+"').innerHTML=s;}");
	// The popup function receives the text input as objButton, because the image's onclick passes
	// it. It places the list just below that element, clears the list, starts the request and
	// shows the list at once. The handler fills the list later.
	buffer.append("function popup"+popupName+"(objButton, idMenu){ ");
    buffer.append("o=getInputElem(idMenu); ");
    buffer.append("var nTop = getPositionY(objButton); ");
    buffer.append("if (objButton.offsetHeight) nTop+=objButton.offsetHeight; ");
    buffer.append("var nLeft = getPositionX(objButton); ");
    // Browsers with document.layers take pageX and pageY. All others get style.top and style.left.
    buffer.append("if (document.layers) ");
    buffer.append("{ o.pageY=nTop+'px';");
    buffer.append("  o.pageX=nLeft+'px';}\n");
    buffer.append("else ");
    buffer.append("{ o.style.top=nTop+'px';");
    buffer.append("  o.style.left = nLeft+'px'; } ");
    buffer.append("o.innerHTML='';");
    buffer.append("cjAjaxEngine(");
    // url is written as a quoted string literal. urlFunction is written as a call, so its return
    // value at click time becomes the URL.
    if (url!=null){
      buffer.append("'"+url+"'");
    }else buffer.append(urlFunction+"()");
    buffer.append(","+handlerName);
    buffer.append(","+errorName);
    // beforeAction and afterAction are written as raw script expressions. When absent they become
    // null literals, which cjAjaxEngine skips.
    if (beforeAction==null)
      buffer.append(",null");
    else buffer.append(","+beforeAction);
    if (afterAction==null)
      buffer.append(",null");
    else buffer.append(","+afterAction);
    buffer.append(");");
    buffer.append("showInputMenu(o); }\n");
	 buffer.append("</script>\n");
	/** End of Java scripting for popup menu implementation **/

	buffer.append("<input type=\"text\" name=\"");
	buffer.append(escapeHtml(name));
	buffer.append("\" id=\"");
	buffer.append(id);
	buffer.append("\"");
	if (className!=null){
	  buffer.append(" class=\"");
	  buffer.append(escapeHtml(className));
	  buffer.append("\"");
	}
	if (style!=null){
      buffer.append(" style=\"");
      buffer.append(escapeHtml(style));
      buffer.append("\"");
	}
	if (size!=null){
      buffer.append(" size=\"");
      buffer.append(escapeHtml(size));
      buffer.append("\"");
	}
	if (value!=null){
      buffer.append(" value=\"");
      buffer.append(escapeHtml(value));
      buffer.append("\"");
	}
    // Moving the mouse over the input hides this tag's list.
    buffer.append(" onMouseOver=\"hideInputMenu(document.getElementById('"+
      listId+"'));\"");
	buffer.append(">");
    buffer.append("<img style=\"cursor:pointer\" alt=\"\" src=\"");
    buffer.append(img);
    buffer.append("\" onclick=\"popup"+popupName+"(getInputElem('");
    buffer.append(id);
    buffer.append("'),'");
    buffer.append(listId);
    buffer.append("');\">\n");
    buffer.append("<div id=\"");
    buffer.append(listId);
    // This closes the id attribute's quote and opens class. The quote written next closes
    // whichever attribute came last.
    if (listClassName!=null){
      buffer.append("\" class=\"");
      buffer.append(escapeHtml(listClassName));
    }
    // The list starts hidden and absolutely placed at 0,0 until the popup function moves it.
    // Hovering it makes it visible again, the counterpart to the input hiding it.
    buffer.append("\" " +
      "style=\"top:0;left:0;position:absolute;z-index:2;visibility:hidden;");
    buffer.append("width:");buffer.append(listWidth);buffer.append(";");
    buffer.append("height:");buffer.append(listHeight);buffer.append(";");
    buffer.append("cursor:pointer;border-style:solid;");
    buffer.append("border-width:");buffer.append(listBorderWidth);buffer.append(";");
    buffer.append("border-color:");buffer.append(listBorderColor);buffer.append(";");
    if (listBackground!=null){
      buffer.append("background:");buffer.append(listBackground);buffer.append(";");
    }
    buffer.append("overflow:auto;\" " +
      "onMouseOver=\"showInputMenu(this);\">\n");

	buffer.append("</div>\n");
	// Any failure while writing is rethrown as a JspException with the cause's text.
	try{
      this.pageContext.getOut().write(buffer.toString());
  	}catch(Exception e){
      throw new JspException("Could not write data "+e.toString());
    }
	// Clears the attributes only after a successful write. The method returns EVAL_PAGE so the
	// rest of the page still runs.
	dropData();
	return EVAL_PAGE;
  }
  public void release(){
	dropData();
	super.release();
  }
  /**
   * Restores every field to the value it has in its declaration.
   */
  private void dropData(){
    name=null;
    id=null;
    className=null;
    style=null;
    size=null;
    value=null;
    listBorderWidth="1px";
    listBorderColor="black";
    listWidth="180px";
    listHeight="80px";
    listBackground=null;
    listClassName=null;
    url=null;
    urlFunction=null;
    img="down.jpg";
    beforeAction=null;
    afterAction=null;
    sBody=null;
  }
  /**
   * Replaces the five HTML-special characters with entities and returns null for null. For
   * example, a"b<c becomes a&quot;b&lt;c.
   */
  private static String escapeHtml(String s){
    if (s==null) return null;
    StringBuffer out=new StringBuffer(s.length());
    for (int i=0; i<s.length(); i++){
      char c=s.charAt(i);
      switch (c){
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
  /**
   * Builds the shared script written once per page. It holds the two escape functions, element
   * lookup, show and hide, setInputText, position sums and the request engine that every tag's
   * generated functions call.
   */
  private String getJavaScript(){
	StringBuffer buffer=new StringBuffer("");
	buffer.append("<script type=\"text/javascript\" language=\"JavaScript\">\n");
	buffer.append("function cjEscapeHtml(t){ return String(t).replace(/&/g,'&amp;')" +
	  ".replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;')" +
	  ".replace(/'/g,'&#39;'); }\n");
	// Backslashes are doubled before quotes are escaped, so the added backslashes stay single.
	// Example: O'Neil becomes O\'Neil and then O\&#39;Neil. % becomes %25 because a javascript:
	// href is percent-decoded before it runs.
	buffer.append("function cjEscapeJsArg(t){ return cjEscapeHtml(String(t)" +
	  ".replace(/\\\\/g,'\\\\\\\\').replace(/'/g,'\\\\\\'').replace(/%/g,'%25')); }\n");
	// Looks up by getElementById first, then document.layers, then document.all. When none of them
	// exist it returns undefined.
	buffer.append( 
	  "function getInputElem(id){ " +
	  "if (document.getElementById) return document.getElementById(id);\n");
	buffer.append("else if (document.layers) return document.layers[id];\n");
	buffer.append("else if (document.all) return document.all[id];}\n");
	buffer.append(
	  "function hideInputMenu(obj){ ");
	buffer.append("if (document.layers) obj.visibility='hide'; ");
	buffer.append("else obj.style.visibility='hidden';} \n");
	
	buffer.append("function showInputMenu(obj){ ");
	buffer.append("if (document.layers) obj.visibility='show'; ");
	buffer.append("else obj.style.visibility='visible'; } \n");

	// Puts the chosen value into the input with the given id and hides the list with the given id.
	buffer.append("function setInputText(id, val,imenu){ ");
	buffer.append("  o=getInputElem(id); o.value=val; ");
	buffer.append("  hideInputMenu(getInputElem(imenu)); } \n");

	// The left and top of an element on the page, added up through its offset parents.
	buffer.append("function getPositionX(obj){ var n=0; ");
	buffer.append("while (obj){ n+=obj.offsetLeft; obj=obj.offsetParent; } return n; } \n");
	buffer.append("function getPositionY(obj){ var n=0; ");
	buffer.append("while (obj){ n+=obj.offsetTop; obj=obj.offsetParent; } return n; } \n");

	// Requests url with GET and hands the answer to handler, or calls errorHandler when the
	// answer is not a success. The before and after actions run when they are not null.
	buffer.append("function cjAjaxEngine(url, handler, errorHandler, " +
	  "beforeAction, afterAction){ ");
	// beforeAction runs before the request is opened. afterAction runs only when readyState
	// reaches 4, after the handler or errorHandler.
	buffer.append("if (beforeAction!=null) beforeAction(); ");
	buffer.append("var req=new XMLHttpRequest(); ");
	buffer.append("req.onreadystatechange=function(){ if (req.readyState!=4) return; ");
	// Any status other than 200 goes to errorHandler. The handler receives both the raw text and
	// the parsed XML.
	buffer.append("if (req.status==200) handler(req.responseText, req.responseXML); ");
	buffer.append("else errorHandler(); ");
	buffer.append("if (afterAction!=null) afterAction(); }; ");
	buffer.append("req.open('GET', url, true); req.send(null); } \n");
	
	buffer.append("</script>\n");
	
	return buffer.toString();
  }
}
