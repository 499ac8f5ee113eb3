/*
 * Shows recognition results as cards, one per TextCardVO, each with a title, an editable text
 * field, an error line, a progress bar and left and right arrows. Binding picks one of three
 * states: a card not yet handled shows the progress bar, a handled card with an error shows the
 * error, and a handled card without one fills the field with its lines, colouring low-score lines
 * red. Each holder's TextSwitcher sends non-empty edits to the fragment's write method with the
 * card position read from the field's tag, so edits reach the card now shown even in a recycled
 * holder.
 */
package com.melderia.pic2word.adapter;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melderia.pic2word.R;
import com.melderia.pic2word.domain.TextCardVO;
import com.melderia.pic2word.domain.TextLineResultVO;
import com.melderia.pic2word.fragmemt.RecognizeFragment;
import com.melderia.pic2word.utils.StringUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 识别结果卡片列表
 */
public class TextResultRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * The fragment's list, read on every bind; the adapter never changes it.
     */
    private List<TextCardVO> list;
    /**
     * Used for drawable resources and as the receiver of text written back from edits.
     */
    private RecognizeFragment ctx;

    public TextResultRecyclerAdapter(List<TextCardVO> list, RecognizeFragment ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_card_item, parent, false);
        return new TextCardHolder(view);
    }

    // 低置信度的行标红
    private SpannableString getCorrect(String text) {
        // Colours the whole string red; null text yields an empty SpannableString, so the caller
        // can still append the result.
        if (text != null) {
            SpannableString ss = new SpannableString(text);
            ForegroundColorSpan fcSpan = new ForegroundColorSpan(Color.RED);
            ss.setSpan(fcSpan, 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        return new SpannableString("");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextCardHolder cardHolder = (TextCardHolder) holder;
        TextCardVO card = list.get(position);
        cardHolder.tvTitle.setText(card.getTitle());

        EditText targetText = cardHolder.tvText;
        // The tag carries the card position so TextSwitcher can tell which card was edited. It is
        // set before the text, so the holder's watcher writes this card's text to this card.
        targetText.setTag(position);
        // Clears leftover text from a recycled holder; the watcher ignores empty text, so this
        // clear writes nothing back to the card.
        targetText.setText("");
        // Boolean.TRUE.equals treats a null flag as not handled, which shows the progress bar.
        if (Boolean.TRUE.equals(card.getHanderFlag())) {
            cardHolder.pbRec.setVisibility(View.GONE);
            if (!StringUtils.isEmpty(card.getError())) {
                cardHolder.tvError.setVisibility(View.VISIBLE);
                cardHolder.tvError.setText(card.getError());
            } else {
                cardHolder.tvError.setVisibility(View.GONE);
                List<TextLineResultVO> lines = card.getLines();
                if (CollectionUtils.isNotEmpty(lines)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    for (TextLineResultVO line : lines) {
                        // A line scoring 0.9 or more is appended plainly, while one scoring 0.85,
                        // say, is appended red through getCorrect. Each line ends with CRLF, so
                        // the text written back carries a trailing line break.
                        if (line.getScore() >= 0.9) {
                            sb.append(line.getText() + "\r\n");
                        } else {
                            sb.append(getCorrect(line.getText() + "\r\n"));
                        }
                    }
                    // setText fires the holder's watcher, which writes this displayed text back to
                    // the card at this position.
                    targetText.setText(sb);
                }
            }

        } else {
            cardHolder.tvError.setVisibility(View.GONE);
            cardHolder.pbRec.setVisibility(View.VISIBLE);
        }
        // Left arrow only for cards after the first, right arrow only for cards before the last; a
        // single card gets neither.
        if (position > 0) {
            cardHolder.ivLeftArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.left_arrow, null));
        } else {
            cardHolder.ivLeftArrow.setImageDrawable(null);
        }
        if (position < list.size() - 1) {
            cardHolder.ivRightArrow.setImageDrawable(ctx.getResources().getDrawable(R.drawable.right_arrow, null));
        } else {
            cardHolder.ivRightArrow.setImageDrawable(null);
        }
    }

    public interface WriteTextListener {
        void write(int position, String text);
    }

    class TextSwitcher implements TextWatcher {

        private TextCardHolder mHolder;

        public TextSwitcher(TextCardHolder holder) {
            mHolder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing the field on bind, or by the user, never reaches
            // the card.
            if (!StringUtils.isEmpty(s.toString())) {
                // The tag is the Integer set in onBindViewHolder, read back through toString and
                // parsed into the card position.
                Integer position = Integer.parseInt(mHolder.tvText.getTag().toString());
                ctx.write(position, s.toString());
            }

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * 定义我们内部的ViewHolder
     */
    class TextCardHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private EditText tvText;
        private TextView tvError;
        private ImageView ivLeftArrow;
        private ImageView ivRightArrow;
        private ProgressBar pbRec;

        public TextCardHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            tvText = itemView.findViewById(R.id.text);
            tvError = itemView.findViewById(R.id.error);
            ivLeftArrow = itemView.findViewById(R.id.left_arrow);
            ivRightArrow = itemView.findViewById(R.id.right_arrow);
            pbRec = itemView.findViewById(R.id.prog_recog);
            // One watcher per holder, added once here rather than on every bind.
            tvText.addTextChangedListener(new TextSwitcher(this));
        }

    }
}
