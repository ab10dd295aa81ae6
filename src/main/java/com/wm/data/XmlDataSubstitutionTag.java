/*
 * Builds tags for substitution content by prefixing the element name with "*substitution-", and
 * turns them back into the base element tag. Constructors without a particle use particle 1, and
 * createFromFullName gives names lacking a leading brace the prefix {1}.
 */
package com.wm.data;

public class XmlDataSubstitutionTag extends XmlDataContentTag {

  public XmlDataSubstitutionTag(String name){
    super("*substitution-"+name,1);
  }

  public XmlDataSubstitutionTag(String name,String xmlNs){
    super("*substitution-"+name,xmlNs,1);
  }

  public XmlDataSubstitutionTag(String name,int particleId){
    super("*substitution-"+name,particleId);
  }

  public XmlDataSubstitutionTag(String name,String xmlNs,int particleId){
    super("*substitution-"+name,xmlNs,particleId);
  }

  public XmlDataSubstitutionTag(XmlDataElementTag tag){
    super("*substitution-"+tag.getNcName(),tag.getXmlNs(),1);
  }

  public XmlDataSubstitutionTag(XmlDataElementTag tag,int particleId){
    super("*substitution-"+tag.getNcName(),tag.getXmlNs(),particleId);
  }

  // fullName constructor
  private XmlDataSubstitutionTag(boolean internal,String name){
    super(internal,name);
  }

  /*
  - return the base XmlTag
    */
  public XmlDataElementTag getBaseTag(){
    // Strips the prefix and the dash after it, keeping namespace and particle; e.g.
    // "*substitution-order" gives "order".
    String name=getNcName();
    if(!name.startsWith("*substitution")) throw new XmlDataException.FormatError();
    return new XmlDataElementTag(name.substring("*substitution".length()+1),getXmlNs(),getParticleId());
  }

  // creates tag from fullName
  public static XmlDataSubstitutionTag createFromFullName(String name){
    if(name==null) return null;
    // E.g. "*substitution-x" becomes "{1}*substitution-x", so parsing finds particle 1.
    if(!name.startsWith("{")) name="{1}".concat(name);
    return new XmlDataSubstitutionTag(true, name);
  }
}
