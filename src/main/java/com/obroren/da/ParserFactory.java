package com.obroren.da;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Hands out response parsers; there is one kind, in slot 0.
 */
public class ParserFactory {
    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final ParserFactory instance = new ParserFactory();

    private ParserFactory() {
    }

    public static ParserFactory getInstance() {
        return instance;
    }

    /**
     * A new parser (a SAX parser serves one parse at a time); every slot gives the same kind.
     */
    public Parser getParser(int type) throws ParserConfigurationException, SAXException {
        return new Parser();
    }
}
