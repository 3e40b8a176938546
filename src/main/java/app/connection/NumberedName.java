/*
 * Parses a trimmed name around its first digit run so the number can be changed and build()
 * rejoins the parts.
 */
package app.connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a name into prefix, number and suffix.
 */
public final class NumberedName {
    public String prefix = "";
    public String suffix = "";
    public int number = 1;
    public boolean blank = false;

  public NumberedName(String baseName) {
   if (baseName == null || baseName.trim().isEmpty()) {
      this.blank = true;
     this.number = 1;
     return;
    }

   String trimmed = baseName.trim();
   // The lazy prefix takes the first digit run: "A1B2" gives prefix "A", number 1 and suffix "B2".
   Pattern pattern = Pattern.compile("(.*?)([0-9]+)(.*)");
   Matcher matcher = pattern.matcher(trimmed);

   if (matcher.matches()) {
    this.prefix = matcher.group(1);
    // A digit run beyond int range, such as ten nines, makes parseInt throw NumberFormatException.
    this.number = Integer.parseInt(matcher.group(2));
    this.suffix = matcher.group(3);
     } else {
    // A name with no digits gains a number when built: "Base" builds "Base1".
    this.prefix = trimmed;
    this.suffix = "";
    this.number = 1;
   }
  }

  public final String build() {
   if (blank) {
    return String.valueOf(number);
   }
   return prefix + number + suffix;
  }
 }
