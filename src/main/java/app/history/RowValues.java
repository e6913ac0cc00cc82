package app.history;

import java.util.ArrayList;

/** One split of the stats table as built: the texts to show and their numbers (-1 for none). */
public class RowValues {
    final ArrayList<String> texts;
    final ArrayList<Double> numbers;

    public RowValues(ArrayList<String> texts, ArrayList<Double> numbers) {
        this.texts = texts;
        this.numbers = numbers;
    }
}
