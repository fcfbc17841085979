package org.aldenix.db;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.util.Version;

// Analyzer that splits on whitespace, then on word delimiters, lowercases and removes stop words.
public class OFSAnalyzer extends StopwordAnalyzerBase {
	  /**
	   * Only setMaxTokenLength and getMaxTokenLength use this limit. The token chain in
	   * createComponents does not read it.
	   */
	  public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;
	  private int maxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;
	
	  /** An unmodifiable set containing some common English words that are usually not
	  useful for searching. */
	  public static final CharArraySet STOP_WORDS_SET = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	
	  /** Builds an analyzer with the given stop words. 
	   * @param matchVersion lucene compatibility version
	   * @param stopWords a stopword set 
	   */
	  public OFSAnalyzer(Version matchVersion, CharArraySet stopWords) {
	    super(matchVersion, stopWords);
	  }
	  
	  /** Builds an analyzer with the default stop words ({@link
	   * #STOP_WORDS_SET}).
	   * @param matchVersion lucene compatibility version
	   */
	  public OFSAnalyzer(Version matchVersion) {
	    this(matchVersion, STOP_WORDS_SET);
	  }
	  
	  /** Builds an analyzer with the stop words from the given reader.
	   * @param matchVersion lucene compatibility version
	   * @param stopwords Reader to read stop words from 
	   */
	  public OFSAnalyzer(Version matchVersion, Reader stopwords) throws IOException {
	    this(matchVersion, loadStopwordSet(stopwords, matchVersion));
	  }
	
	  /** Set the stored maximum token length value. */
	  public void setMaxTokenLength(int length) {
	    maxTokenLength = length;
	  }
	  
	  /** @see #setMaxTokenLength */
	  public int getMaxTokenLength() {
	    return maxTokenLength;
	  }
	
	  /**
	   * Creates
	   * {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
	   * used to tokenize all the text in the provided {@link Reader}.
	   * 
	   * @return {@link org.apache.lucene.analysis.Analyzer.TokenStreamComponents}
	   *         built from a WhitespaceTokenizer filtered with
	   *         WordDelimiterFilter, StandardFilter, LowerCaseFilter and StopFilter
	   */
	  @Override
	  protected Analyzer.TokenStreamComponents createComponents(String fieldName,
	      Reader reader) {
	    final Tokenizer src;
		  src = new WhitespaceTokenizer(matchVersion, reader);
	    // The 255 here is the configuration flags argument of WordDelimiterFilter, not a length.
	    // Null means no protected words.
	    TokenStream wtok = new WordDelimiterFilter(src, 255, null);
	    TokenStream tok = new StandardFilter(matchVersion, wtok);
	    
	    // Lowercasing has to come before StopFilter. The default stop set holds lowercase words,
	    // so "The" is only removed once it has become "the".
	    tok = new LowerCaseFilter(matchVersion, tok);
	    tok = new StopFilter(matchVersion, tok, stopwords);
	    // The tokenizer is passed as the source so the chain can be reused with a new Reader.
	    // Consumers read the filtered stream.
	    return new Analyzer.TokenStreamComponents(src, tok);
	  }
	}
