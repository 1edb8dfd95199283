/*
 * Holds one multiple-choice question as Strings: a question text with an optional image, four
 * choices each with an optional image, and the answer letter. The constructor copies the values
 * into fields, and plain getters and setters expose them; no value is parsed, checked or derived
 * here, so the meaning of each image flag and name is decided only by the code that reads them.
 */
package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for one quiz item as stored for a book; every value is kept as the raw string
 * received. The quiz screens show an image when its _img_yn flag is "Y" and its name is not the
 * text "null".
 */
public class Quiz {

    /**
     * Every argument is a String, so two swapped arguments compile silently; callers must keep
     * this exact order. answer is the letter of the right choice, "a" to "d", as the quiz screens
     * record the chosen one.
     */
    public Quiz(String project_sn, String quiz_code, String level, String rr_level
            , String subject_org, String quiz, String quiz_img_yn, String qimg, String choice1
            , String choice_1_img_yn, String cimg1, String choice2, String choice_2_img_yn
            , String cimg2, String choice3, String choice_3_img_yn, String cimg3, String choice4
            , String choice_4_img_yn, String cimg4, String answer) {
        // Sixteen setter calls fill all sixteen fields, each from the argument of the same name;
        // the order of the calls does not matter, as each writes a different field.
        setQuiz(quiz);
        setQuiz_img_yn(quiz_img_yn);
        setQimg(qimg);
        setChoice1(choice1);
        setChoice_1_img_yn(choice_1_img_yn);
        setCimg1(cimg1);
        setChoice2(choice2);
        setChoice_2_img_yn(choice_2_img_yn);
        setCimg2(cimg2);
        setChoice3(choice3);
        setChoice_3_img_yn(choice_3_img_yn);
        setCimg3(cimg3);
        setChoice4(choice4);
        setChoice_4_img_yn(choice_4_img_yn);
        setCimg4(cimg4);
        setAnswer(answer);
    }

    /**
     * No field has a default, so each holds exactly the argument it was given, null included.
     */
    private String quiz;
    private String quiz_img_yn;
    private String qimg;
    /**
     * Each choice is kept as three parallel fields, its text, its image flag and its image name,
     * numbered 1 to 4 the same way in every name.
     */
    private String choice1;
    private String choice_1_img_yn;
    private String cimg1;
    private String choice2;
    private String choice_2_img_yn;
    private String cimg2;
    private String choice3;
    private String choice_3_img_yn;
    private String cimg3;
    private String choice4;
    private String choice_4_img_yn;
    private String cimg4;
    private String answer;

    public String getQuiz() {
        return quiz;
    }

    public void setQuiz(String data) {
        quiz = data;
    }

    /**
     * Returns the flag unchanged; no comparison with "Y" happens here, so "y", "N" or null pass
     * through for the caller to judge.
     */
    public String getQuiz_img_yn() {
        return quiz_img_yn;
    }

    public void setQuiz_img_yn(String data) {
        quiz_img_yn = data;
    }

    public String getQimg() {
        return qimg;
    }

    /**
     * The image name is kept even when the flag is not "Y"; this class ties the two together in no
     * way.
     */
    public void setQimg(String data) {
        qimg = data;
    }

    public String getChoice1() {
        return choice1;
    }

    public void setChoice1(String data) {
        choice1 = data;
    }

    public String getChoice_1_img_yn() {
        return choice_1_img_yn;
    }

    public void setChoice_1_img_yn(String data) {
        choice_1_img_yn = data;
    }

    public String getCimg1() {
        return cimg1;
    }

    public void setCimg1(String data) {
        cimg1 = data;
    }

    public String getChoice2() {
        return choice2;
    }

    public void setChoice2(String data) {
        choice2 = data;
    }

    public String getChoice_2_img_yn() {
        return choice_2_img_yn;
    }

    public void setChoice_2_img_yn(String data) {
        choice_2_img_yn = data;
    }

    public String getCimg2() {
        return cimg2;
    }

    public void setCimg2(String data) {
        cimg2 = data;
    }

    public String getChoice3() {
        return choice3;
    }

    public void setChoice3(String data) {
        choice3 = data;
    }

    public String getChoice_3_img_yn() {
        return choice_3_img_yn;
    }

    public void setChoice_3_img_yn(String data) {
        choice_3_img_yn = data;
    }

    public String getCimg3() {
        return cimg3;
    }

    public void setCimg3(String data) {
        cimg3 = data;
    }

    public String getChoice4() {
        return choice4;
    }

    public void setChoice4(String data) {
        choice4 = data;
    }

    public String getChoice_4_img_yn() {
        return choice_4_img_yn;
    }

    public void setChoice_4_img_yn(String data) {
        choice_4_img_yn = data;
    }

    public String getCimg4() {
        return cimg4;
    }

    public void setCimg4(String data) {
        cimg4 = data;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * Stored without a check, so a letter outside "a" to "d", or one in another case, is kept as
     * it is.
     */
    public void setAnswer(String data) {
        answer = data;
    }
}
