package jp.obnotia.vamp.request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import jp.obnotia.vamp.util.ProgressParser;

/**
 * Fills a VastAd from its VAST XML: the first Ad's InLine or Wrapper. The static helpers read
 * VAST elements and are shared with other VAST readers.
 */
public class VastParser {

    /**
     * The XML is not a VAST document with an ad.
     */
    public static class VastParseException extends Exception {
        public VastParseException(String message) {
            super(message);
        }
    }

    /**
     * Fills vastAd from vastAd.getXml() and returns it. A Wrapper's VASTAdTagURI becomes the
     * vastUri, which VastAd.load then fetches.
     */
    public VastAd parse(VastAd vastAd) throws VastParseException {
        Element vast = parseDocument(vastAd.getXml()).getDocumentElement();
        if (!"VAST".equals(vast.getTagName())) {
            throw new VastParseException("Root element is not VAST: " + vast.getTagName());
        }

        Element ad = firstChild(vast, "Ad");
        if (ad == null) {
            throw new VastParseException("No Ad in VAST.");
        }
        Element body = firstChild(ad, "InLine");
        if (body == null) {
            body = firstChild(ad, "Wrapper");
            if (body == null) {
                throw new VastParseException("Ad has neither InLine nor Wrapper.");
            }
            String tagUri = text(firstChild(body, "VASTAdTagURI"));
            try {
                vastAd.setVastUri(new URL(tagUri));
            } catch (MalformedURLException e) {
                throw new VastParseException("Bad VASTAdTagURI: " + tagUri);
            }
        }

        // <AdSystem>VAMP-AR</AdSystem> is the title that ArContent reads.
        vastAd.setTitle(text(firstChild(body, "AdSystem")));
        vastAd.setDescription(text(firstChild(body, "Description")));
        vastAd.getImpressionUrls().addAll(urls(children(body, "Impression")));
        vastAd.getErrorUrls().addAll(urls(children(body, "Error")));

        for (Element extension : children(firstChild(body, "Extensions"), "Extension")) {
            if ("apc".equals(extension.getAttribute("type"))) {
                vastAd.getResources().add(MediaResource.ofApcExtension(text(firstChild(extension, "Code")),
                        text(firstChild(extension, "CSS")), extension.getAttribute("adSlotId")));
            }
        }

        ArrayList<ProgressTrigger> progress = new ArrayList<>();
        ArrayList<ProgressTrigger> start = new ArrayList<>();
        ArrayList<ProgressTrigger> firstQuartile = new ArrayList<>();
        ArrayList<ProgressTrigger> midpoint = new ArrayList<>();
        ArrayList<ProgressTrigger> thirdQuartile = new ArrayList<>();
        ArrayList<ProgressTrigger> complete = new ArrayList<>();

        for (Element creative : children(firstChild(body, "Creatives"), "Creative")) {
            Element linear = firstChild(creative, "Linear");
            if (linear != null) {
                for (Element element : children(firstChild(linear, "MediaFiles"), "MediaFile")) {
                    URL url = url(element);
                    if (url != null) {
                        MediaFile mediaFile = new MediaFile();
                        mediaFile.setUrl(url);
                        mediaFile.setType(element.getAttribute("type"));
                        mediaFile.setBitrate(intAttribute(element, "bitrate"));
                        mediaFile.setWidth(intAttribute(element, "width"));
                        mediaFile.setHeight(intAttribute(element, "height"));
                        vastAd.getMediaFiles().add(mediaFile);
                    }
                }
                vastAd.getClickUrls().addAll(urls(children(firstChild(linear, "VideoClicks"), "ClickTracking")));

                for (Element tracking : children(firstChild(linear, "TrackingEvents"), "Tracking")) {
                    URL url = url(tracking);
                    String event = tracking.getAttribute("event");
                    if (url == null) {
                        continue;
                    }
                    if ("progress".equals(event)) {
                        progress.add(new ProgressTrigger(event, url, offsetText(tracking.getAttribute("offset"))));
                    } else if ("start".equals(event)) {
                        start.add(new ProgressTrigger(event, url, null));
                    } else if ("firstQuartile".equals(event)) {
                        firstQuartile.add(new ProgressTrigger(event, url, null));
                    } else if ("midpoint".equals(event)) {
                        midpoint.add(new ProgressTrigger(event, url, null));
                    } else if ("thirdQuartile".equals(event)) {
                        thirdQuartile.add(new ProgressTrigger(event, url, null));
                    } else if ("complete".equals(event)) {
                        complete.add(new ProgressTrigger(event, url, null));
                    }
                }
            }

            for (Element companion : children(firstChild(creative, "CompanionAds"), "Companion")) {
                Element staticResource = firstChild(companion, "StaticResource");
                Element htmlResource = firstChild(companion, "HTMLResource");
                if (staticResource == null && htmlResource == null) {
                    continue;
                }
                String creativeType = staticResource != null ? staticResource.getAttribute("creativeType") : null;
                vastAd.getResources().add(MediaResource.ofStatic(intAttribute(companion, "width"),
                        intAttribute(companion, "height"), creativeType, text(staticResource),
                        text(htmlResource), creativeType, companion.getAttribute("adSlotID")));
            }
        }

        vastAd.setProgressTrackers(progress);
        vastAd.setStartTrackers(start);
        vastAd.setFirstQuartileTrackers(firstQuartile);
        vastAd.setMidpointTrackers(midpoint);
        vastAd.setThirdQuartileTrackers(thirdQuartile);
        vastAd.setCompleteTrackers(complete);
        return vastAd;
    }

    /**
     * ProgressTrigger reads whole numbers as milliseconds and "n%" as progress, so a VAST time
     * offset such as "00:00:05" is given to it as "5000".
     */
    private static String offsetText(String offset) {
        if (ProgressParser.isTimeOffset(offset)) {
            return String.valueOf(ProgressParser.parseTimeOffset(offset));
        }
        return offset;
    }

    /**
     * The DOM of the given XML; a null, empty or malformed text throws.
     */
    public static Document parseDocument(String xml) throws VastParseException {
        if (ProgressParser.isEmpty(xml)) {
            throw new VastParseException("VAST is empty.");
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new VastParseException("VAST is not well-formed XML: " + e.getMessage());
        }
    }

    /**
     * The first child element with the given tag name, or null (also for a null parent).
     */
    public static Element firstChild(Element parent, String name) {
        ArrayList<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The child elements with the given tag name, in document order; empty for a null parent.
     */
    public static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> found = new ArrayList<>();
        if (parent == null) {
            return found;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /**
     * The element's text, CDATA included, trimmed; null for a null element.
     */
    public static String text(Element element) {
        return element != null ? element.getTextContent().trim() : null;
    }

    /**
     * The element's text as a URL, or null when it is not one.
     */
    public static URL url(Element element) {
        try {
            return new URL(text(element));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The URLs of the elements, skipping texts that are not URLs.
     */
    public static ArrayList<URL> urls(ArrayList<Element> elements) {
        ArrayList<URL> found = new ArrayList<>();
        for (Element element : elements) {
            URL url = url(element);
            if (url != null) {
                found.add(url);
            }
        }
        return found;
    }

    /**
     * The attribute as an int, 0 when missing or not a number.
     */
    public static int intAttribute(Element element, String name) {
        String value = element.getAttribute(name).trim();
        return ProgressParser.isInteger(value) ? ProgressParser.parseInteger(value) : 0;
    }
}
