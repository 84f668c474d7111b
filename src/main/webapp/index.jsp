<%@ taglib prefix="cj" uri="http://cj.com/ajax" %>
<html>
<head>
<title>Custom input</title>
<script type="text/javascript">
function cityUrl(){ return 'cities.xml'; }
function note(text){
  document.getElementById('log').appendChild(document.createTextNode(text+' '));
}
function beforeCities(){ note('Loading cities...'); }
function afterCities(){ note('Cities loaded.'); }
</script>
</head>
<body>
<form action="index.jsp">
  Name: <cj:customInput name="person" size="30" url="names.xml"/><br>
  City: <cj:customInput name="city" urlFunction="cityUrl"
    beforeAction="beforeCities" afterAction="afterCities"/><br>
  <input type="submit" value="Send">
</form>
<p id="log"></p>
</body>
</html>
