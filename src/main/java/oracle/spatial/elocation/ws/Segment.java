/*
 * Holds a segment's sequence number, instruction text, distance, time and coordinate text, plus
 * any nested segments. Instances are filled either by the JAXB binding, through the no-argument
 * constructor and the setters, or by the XMLElement constructor. That constructor reads a response
 * node and builds nested segments by calling itself on each segment child, so the tree of objects
 * mirrors the tree of segment nodes.
 */
package oracle.spatial.elocation.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

@XmlRootElement(name = "Segment", namespace = "http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "segmentType", propOrder = { "sequence", "instruction",
		"distance", "time", "coordinatesString", "segments" })
public class Segment {

	private int sequence;
	private String instruction;
	private float distance;
	private float time;
	private String coordinatesString;

	private List<Segment> segments;

    // Needed by the JAXB binding, which creates an instance before setting its fields.
    public Segment(){}
    
    public Segment(XMLElement node) {
        
        // Each value is looked up by a path relative to node. A missing attribute leaves the field
        // at its default, 0 or null, while a present but non-numeric one makes the parse throw
        // NumberFormatException.
        if(XMLUtil.getFirstNode(node, "@sequence")!= null)
            setSequence(Integer.parseInt(XMLUtil.getFirstNode(node, "@sequence").getTextContent()));
        
        if(XMLUtil.getFirstNode(node, "@instruction")!= null)
            setInstruction(XMLUtil.getFirstNode(node, "@instruction").getTextContent());
        
        if(XMLUtil.getFirstNode(node, "@distance")!= null)
            setDistance(Float.parseFloat(XMLUtil.getFirstNode(node, "@distance").getTextContent()));
        
        if(XMLUtil.getFirstNode(node, "@time")!= null)
            setTime(Float.parseFloat(XMLUtil.getFirstNode(node, "@time").getTextContent()));

        // Only the coordinates text of a LineString under segment_geometry is kept, stored as the
        // raw string without parsing.
        if(XMLUtil.getFirstNode(node, "segment_geometry/LineString/coordinates")!= null)
            setCoordinatesString(XMLUtil.getFirstNode(node, "segment_geometry/LineString/coordinates").getTextContent());
        
        // segments stays null rather than empty when no segment child matches. Each match is cast
        // to XMLElement and parsed by this same constructor, so the recursion goes as deep as the
        // nesting.
        if(XMLUtil.getAllNodes(node, "segment").getLength() > 0){
          NodeList segNodes = XMLUtil.getAllNodes(node, "segment");
          List<Segment> segList = new ArrayList<Segment>(segNodes.getLength());
          for(int i=0;i<segNodes.getLength();i++){
              Segment seg = new Segment((XMLElement)segNodes.item(i));
              segList.add(seg);
          }
          setSegments(segList);
        }
    }
    /**
	 * @param sequence
	 *            the sequence to set
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * @param instruction
	 *            the instruction to set
	 */
	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	/**
	 * @return the instruction
	 */
	public String getInstruction() {
		return instruction;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * @return the distance
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(float time) {
		this.time = time;
	}

	/**
	 * @return the time
	 */
	public float getTime() {
		return time;
	}

	/**
	 * @param coordinatesString
	 *            the coordinatesString to set
	 */
	public void setCoordinatesString(String coordinatesString) {
		this.coordinatesString = coordinatesString;
	}

	/**
	 * @return the coordinatesString
	 */
	public String getCoordinatesString() {
		return coordinatesString;
	}

	/**
	 * @param segments
	 *            the segments to set
	 */
	public void setSegments(List<Segment> segments) {
		this.segments = segments;
	}

	/**
	 * @return the segments
	 */
	public List<Segment> getSegments() {
		return segments;
	}
}
