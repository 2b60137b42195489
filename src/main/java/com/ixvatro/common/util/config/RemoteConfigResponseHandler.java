/*
 * Fills the EfaConfigs collection of a given AppConfig from a remote config XML document, one
 * EfaConfig per efaConfig element. It keeps a stack of the open element names and the text
 * gathered since the last start tag. startElement pushes the name and, on efaConfig, begins a new
 * entry with no key. endElement copies the gathered text into the matching field of the current
 * entry, then pops the stack. An entry is stored under its key only when its efaConfig closes, so
 * its child elements must close before that.
 */
package com.ixvatro.common.util.config;

import com.ixvatro.common.util.AppConfig;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteConfigResponseHandler  extends DefaultHandler{
	
	private final List<String> xPath = new LinkedList<String>();
	private String innerText;
	private AppConfig config;
	
	private AppConfig.EfaConfig currentEfa;
	
	private String currentEfaKey = null;
	
	public RemoteConfigResponseHandler(AppConfig config){
		this.config = config;
		
	}

    @Override  public void characters(char[] ch, int start, int length) throws SAXException { 
        super.characters(ch, start, length);  
        // Text for one element may arrive in several chunks, so each chunk is appended rather than
        // assigned.
        innerText = innerText + new String(ch, start, length);
        
    }  
  
    @Override  public void endDocument() throws SAXException {  
        super.endDocument();  
    }  
  
    @Override  public void endElement(String uri, String localName, String qName) throws SAXException {  
        super.endElement(uri, localName, qName);  
  
        String curElement = "";  
        String parElement = "";  
        if (!xPath.isEmpty()) {  
            curElement = xPath.get(xPath.size() - 1);   
            if (xPath.size() > 1){  
                parElement = xPath.get(xPath.size() - 2);   
            }           
        }
        if(curElement.equals("efaConfig")){
        	// An efaConfig with no key element is never stored.
        	if(this.currentEfaKey != null){
        		this.config.EfaConfigs.put(this.currentEfaKey, this.currentEfa);
        	}
        }
        else if(curElement.equals("key")){
        	this.currentEfaKey = this.innerText;
        }
        else if(curElement.equals("label")){
        	this.currentEfa.Label = this.innerText;
        }
        else if (curElement.equals("baseURL")){
        	this.currentEfa.BaseUrl = this.innerText;
        }
        else if(curElement.equals("encodingURL")){
        	this.currentEfa.URLEncoding = this.innerText;
        }
        else if(curElement.equals("encodingXML")){
        	this.currentEfa.XMLEncoding = this.innerText;
        }
        else if(curElement.equals("stopFinderRequestAddtitionalParameters")){
        	this.currentEfa.StopFinderRequest_AdditionalParameters = this.innerText;
        }
        else if(curElement.equals("tripRequestAddtitionalParameters")){
        	this.currentEfa.TripRequest_AdditionalParameters = this.innerText;
        }
        else if(curElement.equals("requiresBasicHTTPAuthentication")){
        	// parseBoolean gives true only for "true" in any letter case; any other text,
        	// including empty text, gives false.
        	this.currentEfa.requiresBasicHTTPAuthentication = Boolean.parseBoolean(this.innerText);
        }
        
        
        // Popping after the element is handled keeps the stack's size equal to the current nesting
        // depth.
        xPath.remove(xPath.size() - 1);  
        
    }  
  
    @Override  public void startDocument() throws SAXException {  
        super.startDocument();  
    }  

    @Override  public void startElement(String uri, String localName, String qName,  
            Attributes attributes) throws SAXException {  
        super.startElement(uri, localName, qName, attributes);  
  
        innerText = ""; // 开始标签，故内容置空  
       
  
        xPath.add(localName);  // 将标签名加入当前xpath路径  
        String curElement = localName;  
        String parElement = "";  
        if (xPath.size() > 1){  
            parElement = xPath.get(xPath.size() - 2);   
        }  

        if(curElement.equals("efaConfig")){
        	// EfaConfig is an inner class, so it has to be created through the config instance
        	// that will hold it.
        	this.currentEfa = this.config.new EfaConfig();
        	this.currentEfaKey = null;
        }
       
    }  

}
